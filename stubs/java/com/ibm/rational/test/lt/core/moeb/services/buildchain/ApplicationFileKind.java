// Stand-in for the workbench's shared utilities from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.services.buildchain;

/**
 * Kinds of file built for an application.
 */
public enum ApplicationFileKind {
	Original, RecordingReady, PlaybackReady, TestPackage, iOS_InstrumentedForDevice, iOS_InstrumentedForSimulator, iOS_OriginalForDevice, iOS_OriginalForSimulator
}
