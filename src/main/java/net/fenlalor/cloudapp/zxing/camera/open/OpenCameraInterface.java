/*
 * Declares one method that returns an opened android.hardware.Camera object.
 */
package net.fenlalor.cloudapp.zxing.camera.open;

import android.hardware.Camera;

public interface OpenCameraInterface {
  Camera open();
}
