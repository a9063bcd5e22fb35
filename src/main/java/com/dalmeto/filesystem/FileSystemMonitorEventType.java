/*
 * Event kinds that a watch is registered for and that events carry.
 */
package com.dalmeto.filesystem;

public enum FileSystemMonitorEventType {
	ALL, CREATE, MODIFY, DELETE, WRITE_CLOSE

}
