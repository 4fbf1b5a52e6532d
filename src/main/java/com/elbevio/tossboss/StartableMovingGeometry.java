package com.elbevio.tossboss;

/**
 * This interface will be implemented by moving geometry that can be triggered
 * to start under certain circumstances.
 * 
 *
 */
public interface StartableMovingGeometry
{
	/**
	 * Start the moving geometry
	 */
	public void start();

	/**
	 * Get the name of the object
	 * 
	 * @return the name of the object
	 */
	public String getName();

}
