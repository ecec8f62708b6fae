/*
 * Callback that MelodyData.notifyMelodyUpdated invokes when a melody's state changes.
 */
package ru.galvarix.ui.view.melody;

public interface MelodyStateObserver {
	void onMelodyUpdated();
}
