/*
 * Declares a class in the db model package with no fields or methods.
 */
package com.norteno.dahai.model.db;

public class MissionDownload {
}
