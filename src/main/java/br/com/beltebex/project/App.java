package br.com.beltebex.project;

import android.app.Application;

import br.com.beltebex.project.Utils.ServiceGenerator;

/**
 * The app's Application: hands ServiceGenerator the context it reads the API address
 * (R.string.api_url) from, since ServiceGenerator.retrofit() is called without one.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ServiceGenerator.init(this);
    }
}
