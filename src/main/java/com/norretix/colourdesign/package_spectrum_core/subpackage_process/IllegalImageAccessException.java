/*
 * Unchecked exception that ProcImage throws when a freed image is accessed.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

public class IllegalImageAccessException extends RuntimeException {
}
