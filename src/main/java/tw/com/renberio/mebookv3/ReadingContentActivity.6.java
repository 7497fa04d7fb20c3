package tw.com.renberio.mebookv3;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.SyEditText;

/**
 * Activity that receives text-selection, content and dictionary callbacks. Most of the boolean
 * fields below hold the on/off state of one WordLevel toggle each, as wired in setupLevelButtons.
 */
public class ReadingContentActivity extends AppCompatActivity implements SyEditText.SelectionListener, ContentController.ContentListener, DictionaryController.DictionaryListener

{

    private boolean showPicture = true;
    private boolean isBookmarked = false;

    private int currentIndex = 0;
    private boolean isPauseRequested = false;

    /**
     * These flags start false, and setupLevelButtons only writes the saved keys and never reads
     * them. Each handler saves the inverse of the current field. Unless a flag is loaded from its
     * key before the first click, that click saves the inverse of false, not of the stored value.
     */
    private boolean flagSet1Bit0;
    private boolean flagSet1Bit1;
    private boolean flagSet1Bit2;
    private boolean flagSet1Bit3;
    private boolean flagSet1Bit4;
    private boolean flagSet1Bit5;
    private boolean flagSet1Bit6;
    private boolean flagSet1Bit7;
    private boolean gept1Selected;
    private boolean gept2Selected;
    private boolean gept3Selected;
    private boolean ceec1Selected;
    private boolean ceec2Selected;
    private boolean ceec3Selected;
    private boolean ceec4Selected;
    private boolean ceec5Selected;
    private boolean isLocked;
    private boolean isHighlighted;
    private boolean myWords0Selected;
    private boolean isNoteVisible;
    private boolean isAutoScroll;
    private boolean isSearching;
    private boolean isPaused;
    private boolean hasSelection;
    private boolean myWords5Selected;

    private boolean isPageTurning;
    private boolean hasSentenceSelection;

    /**
     * Several button fields are bound to level toggles that don't match their names. For example,
     * bookmarkButton holds level_icon_wf5 and bottomBarLayout holds level_icon_mywords9. Go by the
     * id each one is assigned in setupLevelButtons.
     */
    private ImageButton pageImageView;
    private ImageButton bookmarkButton;
    private ImageButton bottomBarLayout;
    private ImageButton fontUpButton;
    private ImageButton fontDownButton;
    private ImageButton leftPanelButton;

    private ImageButton freq1Button;
    private ImageButton freq2Button;
    private ImageButton freq3Button;
    private ImageButton freq4Button;
    private ImageButton freq6Button;
    private ImageButton freq7Button;
    private ImageButton gept2Button;
    private ImageButton gept3Button;
    private ImageButton ceec1Button;
    private ImageButton ceec2Button;
    private ImageButton ceec3Button;
    private ImageButton ceec4Button;
    private ImageButton ceec5Button;
    private ImageButton ceec6Button;
    private ImageButton member8Button;
    private ImageButton member2Button;
    private ImageButton member3Button;
    private ImageButton member4Button;
    private ImageButton brightnessButton;
    private ImageButton member6Button;
    private ImageButton member7Button;

    /**
     * Shown when my-words level 9 is on and hidden when level 0 is on. When it is null, the
     * my-words handlers skip its visibility change and no close listener is attached.
     */
    private LinearLayout innerMyWordsLayout;

    /**
     * Wires every level toggle present in the current layout. Each handler works in a fixed order:
     * flip the field, save it under its WordLevel key, set the background to the ...a drawable
     * when on or the ...b drawable when off, then call showContent().
     */
    private void setupLevelButtons() {
        // A single private preferences file is shared by every handler. The anonymous listeners
        // capture this local, so it must stay effectively final. Renaming any key string below
        // leaves the value saved under the old name behind.
        SharedPreferences sharedPreferences = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
        freq1Button = (ImageButton) findViewById(R.id.level_icon_wf1);
        // findViewById returns null when the id is absent from the inflated layout. In that case
        // this toggle gets no listener and its field keeps its value.
        if (null != freq1Button) {
            freq1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit0 = !flagSet1Bit0;

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF1", flagSet1Bit0);
                    // apply() updates the in-memory preferences immediately and writes to disk in
                    // the background. Any later read of this key in the same process sees the new
                    // value even before the write finishes.
                    editor.apply();
                    freq1Button.setBackgroundResource(flagSet1Bit0 ? R.drawable.level_icon_freq1a : R.drawable.level_icon_freq1b);
                    // Runs last, after both the field and the saved key hold the new value.
                    showContent();
                }
            });
        }
        freq2Button = (ImageButton) findViewById(R.id.level_icon_wf2);
        if (null != freq2Button) {
            freq2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit1 = !flagSet1Bit1;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF2", flagSet1Bit1);
                    editor.apply();
                    freq2Button.setBackgroundResource(flagSet1Bit1 ? R.drawable.level_icon_freq2a : R.drawable.level_icon_freq2b);
                    showContent();
                }
            });
        }

        freq3Button = (ImageButton) findViewById(R.id.level_icon_wf3);
        if (null != freq3Button) {
            freq3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit2 = !flagSet1Bit2;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF3", flagSet1Bit2);
                    editor.apply();
                    freq3Button.setBackgroundResource(flagSet1Bit2 ? R.drawable.level_icon_freq3a : R.drawable.level_icon_freq3b);
                    showContent();
                }
            });
        }

        freq4Button = (ImageButton) findViewById(R.id.level_icon_wf4);
        if (null != freq4Button) {
            freq4Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit3 = !flagSet1Bit3;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF4", flagSet1Bit3);
                    editor.apply();

                    freq4Button.setBackgroundResource(flagSet1Bit3 ? R.drawable.level_icon_freq4a : R.drawable.level_icon_freq4b);
                    showContent();
                }
            });
        }

        // This field holds the wf5 toggle. Its state lives in flagSet1Bit4, is saved as
        // WordLevelWF5 and uses the freq5 drawables.
        bookmarkButton = (ImageButton) findViewById(R.id.level_icon_wf5);
        if (null != bookmarkButton) {
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit4 = !flagSet1Bit4;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF5", flagSet1Bit4);
                    editor.apply();
                    bookmarkButton.setBackgroundResource(flagSet1Bit4 ? R.drawable.level_icon_freq5a : R.drawable.level_icon_freq5b);
                    showContent();
                }
            });
        }

        freq6Button = (ImageButton) findViewById(R.id.level_icon_wf6);
        if (null != freq6Button) {
            freq6Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit5 = !flagSet1Bit5;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF6", flagSet1Bit5);
                    editor.apply();
                    freq6Button.setBackgroundResource(flagSet1Bit5 ? R.drawable.level_icon_freq6a : R.drawable.level_icon_freq6b);
                    showContent();
                }
            });
        }
        freq7Button = (ImageButton) findViewById(R.id.level_icon_wf7);
        if (null != freq7Button) {
            freq7Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit6 = !flagSet1Bit6;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF7", flagSet1Bit6);
                    editor.apply();
                    freq7Button.setBackgroundResource(flagSet1Bit6 ? R.drawable.level_icon_freq7a : R.drawable.level_icon_freq7b);
                    showContent();
                }
            });
        }
        // This field holds the wf8 toggle. Its state lives in flagSet1Bit7 and is saved as
        // WordLevelWF8.
        fontUpButton = (ImageButton) findViewById(R.id.level_icon_wf8);
        if (null != fontUpButton) {
            fontUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flagSet1Bit7 = !flagSet1Bit7;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelWF8", flagSet1Bit7);
                    editor.apply();
                    fontUpButton.setBackgroundResource(flagSet1Bit7 ? R.drawable.level_icon_freq8a : R.drawable.level_icon_freq8b);
                    showContent();
                }
            });
        }

        // This field holds the gept1 toggle. Its state is saved as WordLevelGept1.
        fontDownButton = (ImageButton) findViewById(R.id.level_icon_gept1);
        if (null != fontDownButton) {
            fontDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gept1Selected = !gept1Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelGept1", gept1Selected);
                    editor.apply();
                    fontDownButton.setBackgroundResource(gept1Selected ? R.drawable.level_icon_gept1a : R.drawable.level_icon_gept1b);
                    showContent();
                }
            });
        }

        gept2Button = (ImageButton) findViewById(R.id.level_icon_gept2);
        if (null != gept2Button) {
            gept2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gept2Selected = !gept2Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelGept2", gept2Selected);
                    editor.apply();
                    gept2Button.setBackgroundResource(gept2Selected ? R.drawable.level_icon_gept2a : R.drawable.level_icon_gept2b);
                    showContent();
                }
            });
        }
        gept3Button = (ImageButton) findViewById(R.id.level_icon_gept3);
        if (null != gept3Button) {
            gept3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gept3Selected = !gept3Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelGept3", gept3Selected);
                    editor.apply();
                    gept3Button.setBackgroundResource(gept3Selected ? R.drawable.level_icon_gept3a : R.drawable.level_icon_gept3b);
                    showContent();

                }
            });
        }
        ceec1Button = (ImageButton) findViewById(R.id.level_icon_ceec1);
        if (null != ceec1Button) {
            ceec1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ceec1Selected = !ceec1Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelCeec1", ceec1Selected);
                    editor.apply();
                    ceec1Button.setBackgroundResource(ceec1Selected ? R.drawable.level_icon_ceec1a : R.drawable.level_icon_ceec1b);
                    showContent();
                }
            });
        }
        ceec2Button = (ImageButton) findViewById(R.id.level_icon_ceec2);
        if (null != ceec2Button) {
            ceec2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ceec2Selected = !ceec2Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelCeec2", ceec2Selected);
                    editor.apply();
                    ceec2Button.setBackgroundResource(ceec2Selected ? R.drawable.level_icon_ceec2a : R.drawable.level_icon_ceec2b);
                    showContent();
                }
            });
        }
        ceec3Button = (ImageButton) findViewById(R.id.level_icon_ceec3);
        if (null != ceec3Button) {
            ceec3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ceec3Selected = !ceec3Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelCeec3", ceec3Selected);
                    editor.apply();
                    ceec3Button.setBackgroundResource(ceec3Selected ? R.drawable.level_icon_ceec3a : R.drawable.level_icon_ceec3b);
                    showContent();
                }
            });
        }
        ceec4Button = (ImageButton) findViewById(R.id.level_icon_ceec4);
        if (null != ceec4Button) {
            ceec4Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ceec4Selected = !ceec4Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelCeec4", ceec4Selected);
                    editor.apply();
                    ceec4Button.setBackgroundResource(ceec4Selected ? R.drawable.level_icon_ceec4a : R.drawable.level_icon_ceec4b);
                    showContent();
                }
            });
        }
        ceec5Button = (ImageButton) findViewById(R.id.level_icon_ceec5);
        if (null != ceec5Button) {
            ceec5Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ceec5Selected = !ceec5Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelCeec5", ceec5Selected);
                    editor.apply();
                    ceec5Button.setBackgroundResource(ceec5Selected ? R.drawable.level_icon_ceec5a : R.drawable.level_icon_ceec5b);
                    showContent();
                }
            });
        }
        // The ceec6 state is kept in isLocked and saved as WordLevelCeec6.
        ceec6Button = (ImageButton) findViewById(R.id.level_icon_ceec6);
        if (null != ceec6Button) {
            ceec6Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isLocked = !isLocked;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelCeec6", isLocked);
                    editor.apply();
                    ceec6Button.setBackgroundResource(isLocked ? R.drawable.level_icon_ceec6a : R.drawable.level_icon_ceec6b);
                    showContent();
                }
            });
        }
        // This field holds the toeic1 toggle. Its state lives in isHighlighted and is saved as
        // WordLevelToeic1.
        pageImageView = (ImageButton) findViewById(R.id.level_icon_toeic1);
        if (null != pageImageView) {
            pageImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isHighlighted = !isHighlighted;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelToeic1", isHighlighted);
                    editor.apply();
                    pageImageView.setBackgroundResource(isHighlighted ? R.drawable.level_icon_toeica : R.drawable.level_icon_toeicb);
                    showContent();
                }
            });
        }
        // My-words levels 0 and 9 are kept mutually exclusive
        member8Button = (ImageButton) findViewById(R.id.level_icon_mywords0);
        // Example: level 0 false and level 9 true. A click sets level 0 true and level 9 false,
        // hides the inner panel, shows both toggles, and sets the member8a and member9b
        // backgrounds.
        if (null != member8Button) {
            member8Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myWords0Selected = !myWords0Selected;
                    // One flip drives both flags. After this click level 9 is always the inverse
                    // of level 0, so even a stored pair that had both true or both false is made
                    // consistent.
                    isNoteVisible = !myWords0Selected;
                    // Both keys go through one editor, so a single apply() stores them together
                    // and they are never saved out of step.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords0", myWords0Selected);
                    editor.putBoolean("WordLevelMyWords9", isNoteVisible);
                    editor.apply();
                    // With level 0 on, the panel is hidden and both toggles are shown. With level
                    // 0 off, the panel is shown and both toggles are hidden, which leaves the
                    // panel's close button as the way back.
                    if (myWords0Selected) {
                        if (null != innerMyWordsLayout) {
                            innerMyWordsLayout.setVisibility(View.GONE);
                        }
                        if (null != member8Button) {
                            member8Button.setVisibility(View.VISIBLE);
                        }
                        if (null != bottomBarLayout) {
                            bottomBarLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != innerMyWordsLayout) {
                            innerMyWordsLayout.setVisibility(View.VISIBLE);
                        }
                        if (null != member8Button) {
                            member8Button.setVisibility(View.GONE);
                        }
                        if (null != bottomBarLayout) {
                            bottomBarLayout.setVisibility(View.GONE);}
                    }
                    // bottomBarLayout is read when the click happens, not when this listener is
                    // built. By then it already holds the mywords9 button assigned further down in
                    // this method.
                    member8Button.setBackgroundResource(myWords0Selected ? R.drawable.level_icon_member8a : R.drawable.level_icon_member8b);
                    bottomBarLayout.setBackgroundResource(isNoteVisible ? R.drawable.level_icon_member9a : R.drawable.level_icon_member9b);
                    showContent();
                }
            });
        }
        // This field holds the mywords9 toggle. Its handler mirrors the level-0 handler, but the
        // flip starts from isNoteVisible.
        bottomBarLayout = (ImageButton) findViewById(R.id.level_icon_mywords9);
        if (null != bottomBarLayout) {
            bottomBarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isNoteVisible = !isNoteVisible;
                    // Example: level 9 false and level 0 true. A click sets level 9 true and level
                    // 0 false, shows the inner panel and hides both toggles.
                    myWords0Selected = !isNoteVisible;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords0", myWords0Selected);
                    editor.putBoolean("WordLevelMyWords9", isNoteVisible);
                    editor.apply();

                    if (myWords0Selected) {
                        if (null != innerMyWordsLayout) {
                            innerMyWordsLayout.setVisibility(View.GONE);
                        }
                        if (null != member8Button) {
                            member8Button.setVisibility(View.VISIBLE);
                        }
                        if (null != bottomBarLayout) {
                            bottomBarLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (null != innerMyWordsLayout) {
                            innerMyWordsLayout.setVisibility(View.VISIBLE);
                        }
                        if (null != member8Button) {
                            member8Button.setVisibility(View.GONE);
                        }
                        if (null != bottomBarLayout) {
                            bottomBarLayout.setVisibility(View.GONE);
                        }
                    }
                    member8Button.setBackgroundResource(myWords0Selected ? R.drawable.level_icon_member8a : R.drawable.level_icon_member8b);
                    bottomBarLayout.setBackgroundResource(isNoteVisible ? R.drawable.level_icon_member9a : R.drawable.level_icon_member9b);
                    showContent();
                }
            });
        }

        // The close button is looked up inside the panel, so it is wired only when the panel
        // exists.
        if (null != innerMyWordsLayout) {
            ImageButton btnClose = (ImageButton) innerMyWordsLayout.findViewById(R.id.level_icon_mywords_close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != innerMyWordsLayout) {
                        innerMyWordsLayout.setVisibility(View.GONE);
                    }
                    // Closing always ends in the level-0 state, whatever the flags were before.
                    // This matches what the level-0 branch of the two toggles shows. The drawables
                    // are set directly because the resulting state is fixed.
                    myWords0Selected = true;
                    isNoteVisible = false;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords0", myWords0Selected);
                    editor.putBoolean("WordLevelMyWords9", isNoteVisible);
                    editor.apply();

                    if (null != member8Button) {
                        member8Button.setBackgroundResource(R.drawable.level_icon_member8a);
                        member8Button.setVisibility(View.VISIBLE);
                    }
                    if (null != bottomBarLayout) {
                        bottomBarLayout.setBackgroundResource(R.drawable.level_icon_member9b);
                        bottomBarLayout.setVisibility(View.VISIBLE);
                    }
                    showContent();
                }
            });
        }

        // This field holds the mywords1 toggle. Its state lives in isAutoScroll and is saved as
        // WordLevelMyWords1.
        leftPanelButton = (ImageButton) findViewById(R.id.level_icon_mywords1);
        if (null != leftPanelButton) {
            leftPanelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isAutoScroll = !isAutoScroll;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords1", isAutoScroll);
                    editor.apply();
                    leftPanelButton.setBackgroundResource(isAutoScroll ? R.drawable.level_icon_member1a : R.drawable.level_icon_member1b);
                    showContent();
                }
            });
        }
        member2Button = (ImageButton) findViewById(R.id.level_icon_mywords2);
        if (null != member2Button) {
            member2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isSearching = !isSearching;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords2", isSearching);
                    editor.apply();
                    member2Button.setBackgroundResource(isSearching ? R.drawable.level_icon_member2a : R.drawable.level_icon_member2b);
                    showContent();
                }
            });
        }

        // In this method isPaused is only the mywords3 toggle state, saved as WordLevelMyWords3.
        // It is separate from isPauseRequested.
        member3Button = (ImageButton) findViewById(R.id.level_icon_mywords3);
        if (null != member3Button) {
            member3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    isPaused = !isPaused;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords3", isPaused);
                    editor.apply();
                    member3Button.setBackgroundResource(isPaused ? R.drawable.level_icon_member3a : R.drawable.level_icon_member3b);
                    showContent();
                }
            });
        }
        // hasSelection here is the mywords4 toggle state, saved as WordLevelMyWords4.
        member4Button = (ImageButton) findViewById(R.id.level_icon_mywords4);
        if (null != member4Button) {
            member4Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hasSelection = !hasSelection;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords4", hasSelection);
                    editor.apply();
                    member4Button.setBackgroundResource(hasSelection ? R.drawable.level_icon_member4a : R.drawable.level_icon_member4b);
                    showContent();
                }
            });
        }
        // This field holds the mywords5 toggle. Its state lives in myWords5Selected and is saved
        // as WordLevelMyWords5.
        brightnessButton = (ImageButton) findViewById(R.id.level_icon_mywords5);
        if (null != brightnessButton) {
            brightnessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myWords5Selected = !myWords5Selected;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords5", myWords5Selected);
                    editor.apply();
                    brightnessButton.setBackgroundResource(myWords5Selected ? R.drawable.level_icon_member5a : R.drawable.level_icon_member5b);
                    showContent();

                }
            });
        }
        // isPageTurning here is the mywords6 toggle state, saved as WordLevelMyWords6.
        member6Button = (ImageButton) findViewById(R.id.level_icon_mywords6);
        if (null != member6Button) {
            member6Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isPageTurning = !isPageTurning;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords6", isPageTurning);
                    editor.apply();
                    member6Button.setBackgroundResource(isPageTurning ? R.drawable.level_icon_member6a : R.drawable.level_icon_member6b);
                    showContent();

                }
            });
        }
        // hasSentenceSelection here is the mywords7 toggle state, saved as WordLevelMyWords7.
        member7Button = (ImageButton) findViewById(R.id.level_icon_mywords7);
        if (null != member7Button) {
            member7Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hasSentenceSelection = !hasSentenceSelection;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("WordLevelMyWords7", hasSentenceSelection);
                    editor.apply();
                    member7Button.setBackgroundResource(hasSentenceSelection ? R.drawable.level_icon_member7a : R.drawable.level_icon_member7b);
                    showContent();

                }
            });
        }
    }

}
