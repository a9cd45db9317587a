package net.fenlalor.cloudapp.zxing.camera.open;

/**
 * Gives the OpenCameraInterface to use on this device.
 */
public final class OpenCameraManager {

	public OpenCameraInterface build() {
		return new DefaultOpenCameraInterface();
	}
}
