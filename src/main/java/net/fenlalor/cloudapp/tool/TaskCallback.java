/*
 * Receives the server reply text once an upload task succeeds.
 */
package net.fenlalor.cloudapp.tool;

public interface TaskCallback {

	public void doback(String result);

}
