/*
 * Empty Cordova plug-in; the inherited execute rejects every action.
 */
package com.renvovia.plugins.fileReader;

import org.apache.cordova.CordovaPlugin;

public class LogReader extends CordovaPlugin {
}
