/*
 * Binds one melody list row to its views and turns touches into (MelodyData, ButtonId) pairs sent
 * to a shared click observer. The constructor looks up every optional view and wires listeners
 * only for views present in the layout, so one class serves small rows, big rows (detected by the
 * big price view) and gift-mode layouts. sync must run before any click, since every listener
 * reads currentData. It switches between normal and gift UI, shows the controls that depend on
 * purchase state, and passes the data to the MelodyController, which handles playback visuals and
 * the cover image.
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

public class MelodyViewHolder extends RecyclerView.ViewHolder {
    /**
     * Fraction of half the row width that counts as the central play/stop circle.
     */
    private static final float CENTER_BUTTON_RATIO = 0.8f;

    /**
     * Identifiers sent with each click so the observer can tell which control was used; several
     * views can share one, such as DETAILS_BUTTON.
     */
    public static final ButtonId
            PLAY_BUTTON = new ButtonId("play button"),
            STOP_BUTTON = new ButtonId("stop button"),
            GIFT_MODE_BUTTON = new ButtonId("gift button"),
            SEND_GIFT_BUTTON = new ButtonId("gift wide"),
            FAVE_BUTTON = new ButtonId("fave button"),
            UNFAVE_BUTTON = new ButtonId("unfave button"),
            DETAILS_BUTTON = new ButtonId("details button"),
            PREVIOUS_DETAILS_BUTTON = new ButtonId("details back button"),
            SETTINGS_BUTTON = new ButtonId("settings button"),
            BUY_BUTTON = new ButtonId("buy button"),
            CONTACTS_BUTTON = new ButtonId("contacts button"),
            REFUSE_BUTTON = new ButtonId("refuse button");

    private View itemView;

    private MelodyController melodyController;
    private TextView artistName, trackName;
    private ImageView faveButton, contactButton;
    private View track, giftButton, giftButtonWide, detailsButton, bigPriceBg,
            buyButton, settingsButton, deleteButton, normalUI, giftUI, bigPrice;
    private TextView price, explanation;
    private EditText phoneEditText;

    private Observer<Pair<MelodyData, ButtonId>> clickObserver;
    private MelodyData currentData;
    private boolean isBigItem;
    private String[] explanationTexts;

    /**
     * Keeps the send-gift button enabled only while the phone text is exactly 16 characters long.
     */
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

    /**
     * Leaves every field unset, including itemView and melodyController, both of which sync
     * dereferences.
     */
    public MelodyViewHolder(View itemView) {
        super(itemView);
    }

    public MelodyViewHolder(View itemView, MelodyControllerData mcd,
                            Observer<Pair<MelodyData, ButtonId>> clickObserver,
                            String[] explanationTexts) {
        super(itemView);

        this.itemView = itemView;
        artistName = (TextView) itemView.findViewById(R.id.artist_name);
        trackName = (TextView) itemView.findViewById(R.id.track_name);
        // The controller is obtained from the given data and attached to the row before any
        // listener is set.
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

        normalUI = itemView.findViewById(R.id.normal_mode_ui);
        giftUI = itemView.findViewById(R.id.gift_mode_ui);

        // Only big-row layouts contain the big price view; this flag changes how touches outside
        // the center are handled.
        isBigItem = bigPrice != null;

        if (track != null) {
            // Returning true consumes every touch on the track, so only ACTION_UP acts and the
            // view's own click handling does not run. A release inside the center circle toggles:
            // PLAY when the item is neither playing nor loading, otherwise STOP. Outside it, small
            // rows open details and big rows ignore the touch.
            track.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (inCenterCircle(
                                event.getX(), event.getY(),
                                v.getWidth(), v.getHeight(), CENTER_BUTTON_RATIO)) {
                            if (!currentData.isPlaying() && !currentData.isLoading())
                                clickObserver.onNext(new Pair<>(currentData, PLAY_BUTTON));
                            else
                                clickObserver.onNext(new Pair<>(currentData, STOP_BUTTON));
                        }
                        else if (!isBigItem) {
                            clickObserver.onNext(new Pair<>(currentData, DETAILS_BUTTON));
                        }
                    }

                    return true;
                }
            });
        }

        // Assumes the phone field exists whenever the wide gift button does; the typed number is
        // stored on the data before the send event so the observer can read it.
        if (giftButtonWide != null) {
            phoneEditText.addTextChangedListener(phoneLengthWatcher);
            giftButtonWide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentData.setPhoneNumber(phoneEditText.getText().toString());
                    clickObserver.onNext(new Pair<>(currentData, SEND_GIFT_BUTTON));
                }
            });
        }

        if (phoneEditText != null) {
            phoneEditText.addTextChangedListener(new PhoneNumberWatcher());
        }

        // Updates the icon and emits before flipping the flag, so an observer reading isFavorite
        // during onNext still sees the old value; the flag then changes on the shared Song.
        if (faveButton != null) {
            faveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentData.isFavorite()) {
                        faveButton.setImageLevel(0);
                        clickObserver.onNext(new Pair<>(currentData, UNFAVE_BUTTON));
                    }
                    else {
                        faveButton.setImageLevel(1);
                        clickObserver.onNext(new Pair<>(currentData, FAVE_BUTTON));
                    }

                    currentData.setFavorite(currentData.isFavorite() ? false : true);
                }
            });
        }

        // The artist and track labels open details as well.
        setClickListener(giftButton, GIFT_MODE_BUTTON);
        setClickListener(detailsButton, DETAILS_BUTTON);
        setClickListener(buyButton, BUY_BUTTON);
        setClickListener(contactButton, CONTACTS_BUTTON);
        setClickListener(settingsButton, SETTINGS_BUTTON);
        setClickListener(artistName, DETAILS_BUTTON);
        setClickListener(trackName, DETAILS_BUTTON);

        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The button stays disabled until sync() binds the holder to other data.
                    deleteButton.setEnabled(false);
                    clickObserver.onNext(new Pair<>(currentData, REFUSE_BUTTON));
                }
            });
        }

        this.explanationTexts = explanationTexts;
    }

    public void setPhone(String phone) {
        if (phoneEditText != null)
            phoneEditText.setText(phone);
    }

    /**
     * The distance from the view's center must be below a radius taken from the width alone.
     * Example: width 200, height 100 and ratio 0.8 give a radius of 80; a tap at (100, 50) is
     * inside, while one at (190, 50) is 90 away and outside.
     */
    private static boolean inCenterCircle(float x, float y, float w, float h, float centerRatio) {
        float dx = x - w / 2;
        float dy = y - h / 2;
        float dc = (float) Math.sqrt(dx * dx + dy * dy);
        float centerSize = w / 2 * centerRatio;

        return dc < centerSize;
    }

    private void setClickListener(View view, ButtonId buttonId) {
        if (view != null) {
            View.OnClickListener listener =
                    v -> clickObserver.onNext(new Pair<>(currentData, buttonId));

            view.setOnClickListener(listener);
        }
    }

    /**
     * Purchased rows show delete and settings; unpurchased rows show the big price, details, buy
     * and the explanation. It reads currentData for the explanation text, so sync assigns
     * currentData before calling this.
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
            }
            else {
                buyButton.setVisibility(View.VISIBLE);
            }
        }

        setText(explanation, getExplanationText(currentData));
    }

    private void setText(TextView textView, String text) {
        if (textView != null)
            textView.setText(text);
    }

    /**
     * The delete button is re-enabled only when a different MelodyData object is bound, so syncing
     * the same object again after a refuse click keeps it disabled.
     */
    public void sync(MelodyData melodyData, boolean skipAnimation) {
        if (deleteButton != null && melodyData != currentData)
            deleteButton.setEnabled(true);
        currentData = melodyData;

        setVisibility(normalUI, !melodyData.isGift());
        setVisibility(giftUI, melodyData.isGift());

        setPurchased(currentData.isPurchased());

        if (artistName != null)
            artistName.setText(melodyData.getArtist());
        if (trackName != null)
            trackName.setText(melodyData.getName());
        if (faveButton != null) {
            faveButton.setImageLevel(!melodyData.isFavorite() ? 0 : 1);
        }
        if (price != null) {
            price.setText(melodyData.getPriceInRoubles());
        }
        // A null phone number leaves the field's current text as it is.
        if (melodyData.getPhoneNumber() != null && phoneEditText != null) {
            phoneEditText.setText(melodyData.getPhoneNumber());
        }

        String url = melodyData.getCoverImage();
        Context context = itemView.getContext();
        // A cover URL equal to "default_url" loads the bundled placeholder image instead of a
        // remote one.
        if (!"default_url".equals(url)) {
            melodyController.loadImage(context, url);
        }
        else {
            melodyController.loadImage(context, R.mipmap.album_placeholder);
        }

        melodyController.sync(melodyData, skipAnimation);
    }

    private void setVisibility(View view, boolean visible) {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Relies on the constructor's array having at least two entries whenever the period is not 3.
     */
    private String getExplanationText(MelodyData data) {
        int period = data.getSong().getPeriod();

        // period 3 has no explanation, period 1 uses the first text, others the second
        return period == 3 ? "" : explanationTexts[period == 1 ? 0 : 1];
    }
}
