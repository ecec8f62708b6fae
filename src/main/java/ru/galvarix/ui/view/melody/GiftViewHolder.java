/*
 * A RecyclerView row holder for one melody: it finds the row's optional child views, wires touch
 * and click listeners, and turns every user action into a (MelodyData, ButtonId) pair pushed to
 * one shared observer. The constructor only wires listeners; sync binds a MelodyData, and every
 * listener reads that currentData when it fires, so sync must run before the first tap. Playback
 * visuals and cover loading go through a MelodyController built from the given controller data.
 * The same class serves big and small layouts, and each view is null-checked because a layout may
 * omit it.
 */
package ru.galvarix.ui.view.melody;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.galvarix.rbt.R;
import ru.galvarix.rbt.view.activity.PhoneNumberWatcher;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.view.melody.animation.MelodyController;
import ru.galvarix.ui.view.melody.animation.MelodyControllerData;

import rx.Observer;

/**
 * Reuses MelodyViewHolder's ButtonId constants, so observers can compare ids from either holder
 * with ==.
 */
public class GiftViewHolder extends RecyclerView.ViewHolder {
    public static final ButtonId PLAY_BUTTON = MelodyViewHolder.PLAY_BUTTON;
    public static final ButtonId STOP_BUTTON = MelodyViewHolder.STOP_BUTTON;
    public static final ButtonId GIFT_MODE_BUTTON = MelodyViewHolder.GIFT_MODE_BUTTON;
    public static final ButtonId SEND_GIFT_BUTTON = MelodyViewHolder.SEND_GIFT_BUTTON;
    public static final ButtonId FAVE_BUTTON = MelodyViewHolder.FAVE_BUTTON;
    public static final ButtonId UNFAVE_BUTTON = MelodyViewHolder.UNFAVE_BUTTON;
    public static final ButtonId DETAILS_BUTTON = MelodyViewHolder.DETAILS_BUTTON;
    public static final ButtonId PREVIOUS_DETAILS_BUTTON = MelodyViewHolder.PREVIOUS_DETAILS_BUTTON;
    public static final ButtonId SETTINGS_BUTTON = MelodyViewHolder.SETTINGS_BUTTON;
    public static final ButtonId BUY_BUTTON = MelodyViewHolder.BUY_BUTTON;
    public static final ButtonId CONTACTS_BUTTON = MelodyViewHolder.CONTACTS_BUTTON;
    public static final ButtonId REFUSE_BUTTON = MelodyViewHolder.REFUSE_BUTTON;

    /**
     * Fraction of half the row width that counts as the central play/stop hit zone.
     */
    private static final float CENTER_BUTTON_RATIO = 0.8f;
    // Enables the send button only once a fully formatted phone number has been typed
    private TextWatcher phoneLengthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            giftButtonWide.setEnabled(s.length() == 16);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View itemView;
    private TextView artistName;
    private TextView trackName;
    private MelodyController melodyController;
    private Observer<Pair<MelodyData, ButtonId>> clickObserver;
    private MelodyData currentData;

    private View track;
    private View giftButton;
    private View giftButtonWide;
    private ImageView faveButton;
    private View detailsButton;
    private TextView price;
    private EditText phoneEditText;
    private View buyButton;
    private View settingsButton;
    private ImageView contactButton;
    private View bigPrice;
    private View bigPriceBg;
    private View deleteButton;
    private TextView explanation;
    private String[] explanationTexts;

    private boolean isBigItem;

    /**
     * Sets up only the base ViewHolder: no child views are looked up and no listeners are
     * attached.
     */
    public GiftViewHolder(View itemView) {
        super(itemView);
    }

    public GiftViewHolder(View itemView, MelodyControllerData mcd,
                             final Observer<Pair<MelodyData, ButtonId>> clickObserver,
                             String[] explanationTexts) {
        super(itemView);
        this.itemView = itemView;

        artistName = (TextView) itemView.findViewById(R.id.artist_name);
        trackName = (TextView) itemView.findViewById(R.id.track_name);

        melodyController = MelodyController.getMelodyController(mcd);
        melodyController.setView(itemView);
        this.clickObserver = clickObserver;

        track = itemView.findViewById(R.id.track);
        giftButton = itemView.findViewById(R.id.action_gift);
        giftButtonWide = itemView.findViewById(R.id.action_gift_wide);
        faveButton = (ImageView) itemView.findViewById(R.id.action_fave);
        detailsButton = itemView.findViewById(R.id.action_details);
        price = (TextView) itemView.findViewById(R.id.price_value);
        phoneEditText = (EditText) itemView.findViewById(R.id.phone_number);
        buyButton = itemView.findViewById(R.id.action_buy);
        settingsButton = itemView.findViewById(R.id.action_settings);
        contactButton = (ImageView) itemView.findViewById(R.id.contacts_icon);
        bigPrice = itemView.findViewById(R.id.big_price);
        bigPriceBg = itemView.findViewById(R.id.price_bg);
        deleteButton = itemView.findViewById(R.id.action_delete);
        explanation = (TextView) itemView.findViewById(R.id.explanation);

        // A layout counts as the big variant exactly when it contains a big_price view.
        isBigItem = bigPrice != null;
        if (track != null) {
            // Consumes every touch event by returning true, but acts only on ACTION_UP. A release
            // inside the centre circle toggles play/stop from the data's current state. A release
            // outside it opens details, but only on small items; on big items it does nothing.
            track.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (inCenterCircle(event.getX(), event.getY(), v.getWidth(), v.getHeight(), CENTER_BUTTON_RATIO)) {
                            // A loading melody counts as playing, so a second tap while it loads
                            // sends STOP rather than a second PLAY.
                            if (!currentData.isPlaying() && !currentData.isLoading()) {
                                clickObserver.onNext(new Pair<>(currentData, PLAY_BUTTON));
                            } else {
                                clickObserver.onNext(new Pair<>(currentData, STOP_BUTTON));
                            }
                        } else if (!isBigItem) {
                            clickObserver.onNext(new Pair<>(currentData, DETAILS_BUTTON));
                        }
                    }
                    return true;
                }
            });
        }

        if (giftButtonWide != null) {
            phoneEditText.addTextChangedListener(phoneLengthWatcher);
            giftButtonWide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The typed number is stored on the data before the event, so the observer can
                    // read it from the pair's data object.
                    currentData.setPhoneNumber(phoneEditText.getText().toString());
                    clickObserver.onNext(new Pair<>(currentData, SEND_GIFT_BUTTON));
                }
            });
        }

        if (phoneEditText != null) {
            phoneEditText.addTextChangedListener(new PhoneNumberWatcher());
        }

        if (faveButton != null) {
            faveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon level flips at once for instant feedback. The event is sent before
                    // setFavorite, so the observer still sees the old favourite state when it
                    // handles FAVE or UNFAVE.
                    if (currentData.isFavorite()) {
                        faveButton.setImageLevel(0);
                        clickObserver.onNext(new Pair<>(currentData, UNFAVE_BUTTON));
                    } else {
                        faveButton.setImageLevel(1);
                        clickObserver.onNext(new Pair<>(currentData, FAVE_BUTTON));
                    }
                    currentData.setFavorite(!currentData.isFavorite());
                }
            });
        }

        // Any of these views missing from the layout is skipped by setClickListener. The artist
        // and track labels also open details.
        setClickListener(giftButton, GIFT_MODE_BUTTON);
        setClickListener(detailsButton, DETAILS_BUTTON);
        setClickListener(buyButton, BUY_BUTTON);
        setClickListener(contactButton, CONTACTS_BUTTON);
        setClickListener(settingsButton, SETTINGS_BUTTON);
        setClickListener(artistName, DETAILS_BUTTON);
        setClickListener(trackName, DETAILS_BUTTON);

        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled so repeated taps cannot send several refuse events; sync enables
                    // it again when the holder is bound to other data.
                    deleteButton.setEnabled(false);
                    clickObserver.onNext(new Pair<>(currentData, REFUSE_BUTTON));
                }
            });
        }

        // Indexed by getExplanationText: entry 0 for period 1, entry 1 for any other period except
        // 3.
        this.explanationTexts = explanationTexts;
    }

    // True if the point lies within a circle around the view center, sized as a fraction of half the width
    private static boolean inCenterCircle(float buttonX, float buttonY, float width, float height, float centerRatio) {
        float dx, dy, dc;
        // Example: width 200, height 100, ratio 0.8 gives a radius of 80 around (100, 50). A
        // release at (150, 50) is 50 away, so it is inside. A release at (190, 50) is 90 away, so
        // it is outside.
        dx = buttonX - width / 2;
        dy = buttonY - height / 2;
        dc = (float) Math.sqrt(dx * dx + dy * dy);
        float centerSize = width / 2 * centerRatio;
        return dc < centerSize;
    }

    /**
     * Every click on the view emits the fixed buttonId paired with whatever data is bound at click
     * time, not at wiring time.
     */
    private void setClickListener(View view, final ButtonId buttonId) {
        if (view != null) {
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    clickObserver.onNext(new Pair<>(currentData, buttonId));
                }
            };
            view.setOnClickListener(listener);
        }
    }

    /**
     * Switches between the purchased layout (delete and settings shown) and the shop layout
     * (price, details, buy and explanation shown). It reads currentData, so sync must assign it
     * first.
     */
    private void setPurchased(boolean purchased) {
        if (bigPriceBg != null) {
            bigPriceBg.setSelected(purchased);
        }
        setVisibility(bigPrice, !purchased);
        setVisibility(deleteButton, purchased);
        setVisibility(settingsButton, purchased);
        setVisibility(detailsButton, !purchased);
        setVisibility(buyButton, !purchased);
        setVisibility(explanation, !purchased);

        if (buyButton instanceof Button) {
            if (purchased) {
                buyButton.setVisibility(View.GONE);
            } else {
                buyButton.setVisibility(View.VISIBLE);
            }
        }

        // An empty explanation string still leaves the view visible when the item is not
        // purchased; only its text is blank.
        setText(explanation, getExplanationText(currentData));
    }

    private void setText(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void sync(MelodyData melodyData, boolean skipAnimation) {
        // Compared by reference: rebinding the same object keeps a disabled delete button
        // disabled, so a pending refuse cannot be re-sent.
        if (deleteButton != null && melodyData != currentData) {
            deleteButton.setEnabled(true);
        }
        // Must happen before setPurchased, which reads currentData for the explanation text.
        currentData = melodyData;
        setPurchased(currentData.isPurchased());

        if (artistName != null) {
            artistName.setText(melodyData.getArtist());
        }

        if (trackName != null) {
            trackName.setText(melodyData.getName());
        }

        if (faveButton != null) {
            faveButton.setImageLevel(melodyData.isFavorite() ? 1 : 0);
        }

        if (price != null) {
            price.setText(melodyData.getPriceInRoubles());
        }

        String url = melodyData.getCoverImage();
        Context context = itemView.getContext();
        if (url != "default_url") {
            melodyController.loadImage(context, url);
        } else {
            melodyController.loadImage(context, R.mipmap.album_placeholder);
        }

        // Passes skipAnimation through, so the controller can either jump straight to the new
        // state or animate to it.
        melodyController.sync(melodyData, skipAnimation);
    }

    /**
     * Null or empty input is ignored, so any number already typed is kept.
     */
    public void setPhone(String phone) {
        if (phone != null && !phone.isEmpty()) {
            phoneEditText.setText(phone);
        }
    }

    private void setVisibility(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private String getExplanationText(MelodyData melodyData) {
        // Example: period 1 gives explanationTexts[0], period 3 gives "", and period 2 (or any
        // other value) gives explanationTexts[1].
        int period = melodyData.getSong().getPeriod();
        return period == 3 ? "" : explanationTexts[period == 1 ? 0 : 1];
    }
}
