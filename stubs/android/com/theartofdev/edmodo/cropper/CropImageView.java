// Stand-in for Android-Image-Cropper's CropImageView (no registry here serves the library):
// only the guideline setting the app passes.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }
}
