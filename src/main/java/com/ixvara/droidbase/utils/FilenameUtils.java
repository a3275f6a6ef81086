package com.ixvara.droidbase.utils;

/**
 * File name helpers (getName, getBaseName, getExtension, getPath, removeExtension), taken as they
 * are from commons-io.
 */
public class FilenameUtils extends org.apache.commons.io.FilenameUtils {
}
