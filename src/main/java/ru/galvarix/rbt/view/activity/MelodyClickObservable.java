/*
 * Lets a component be handed an Rx observer that receives each melody click as a pair of melody
 * data and button id.
 */
package ru.galvarix.rbt.view.activity;

import android.support.v4.util.Pair;

import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.view.melody.MelodyData;

import rx.Observer;

public interface MelodyClickObservable {
  void setMelodyClickObserver(Observer<Pair<MelodyData, ButtonId>> melodyClickObserver);
}
