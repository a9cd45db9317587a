/*
 * Declares one callback through which an implementer is handed a BackHandledFragment.
 */
package net.fenlalor.cloudapp.home;

public interface BackHandledInterface
{
	public abstract void setSelectedFragment(BackHandledFragment selectedFragment);
}
