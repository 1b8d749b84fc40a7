package com.integpg.system;

/**
 * Stand-in for the device runtime's user check: the console's user is the account that runs
 * the program, and only root is the administrator.
 */
public class User
{
	public static boolean isCurrentUserAdmin() {
		return "root".equals(System.getProperty("user.name"));
	}
}
