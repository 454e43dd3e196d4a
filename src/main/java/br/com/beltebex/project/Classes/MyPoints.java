package br.com.beltebex.project.Classes;

import java.util.List;

import br.com.beltebex.project.POJO.PointsExtract;

/**
 * One page of the member's points statement.
 */
public class MyPoints {
    public int Total;
    public List<PointsExtract> PointsExtracts;
}
