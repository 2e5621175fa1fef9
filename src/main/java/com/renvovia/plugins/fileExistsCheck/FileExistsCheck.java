/*
 * Empty Cordova plug-in; the inherited execute rejects every action.
 */
package com.renvovia.plugins.fileExistsCheck;

import org.apache.cordova.CordovaPlugin;

public class FileExistsCheck extends CordovaPlugin {

}
