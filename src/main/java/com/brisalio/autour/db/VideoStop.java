/*
 * A Stop subtype with no fields or behavior of its own.
 */
package com.brisalio.autour.db;

public class VideoStop extends Stop {
}
