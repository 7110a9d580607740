package base;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;

import app.base.BaseLocationActivity;
import resources.Strings;

/**
 * Base for the screens that take a photo: the subclass finds {@link #cameraView} in its layout,
 * calls {@link #setupCamera()}, and receives each photo in {@link #onPictureResult(PictureResult)}.
 */
public abstract class BaseCameraActivity extends BaseLocationActivity {
    protected CameraView cameraView;

    protected void setupCamera() {
        // The view opens, closes and releases the camera with this activity's lifecycle.
        cameraView.setLifecycleOwner(this);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                onPictureResult(result);
            }
        });
    }

    protected void takePicture() {
        showProgressSafely("", getString(Strings.pictureProgress));
        cameraView.takePicture();
    }

    public abstract void onPictureResult(PictureResult result);
}
