package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Locale;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.SyEditText;

/**
 * Reading screen that also receives SyEditText selection events, player events and sleep-learning
 * speed changes.
 */
public class ReadingContentActivity extends AppCompatActivity implements SyEditText.SelectionListener, PlayerController.OnPlayerEventListener, SleepLearningDialog.OnSpeedChangeListener
{
    TextToSpeech textToSpeech = null;

    /**
     * The same utterance id is passed on every speak call from the vocabulary dialog.
     */
    private static String UTTERANCE_ID_KEY = "tts_id";

    private boolean isReady = false;
    private boolean isBookMode = false;
    private boolean loaded = false;
    private boolean changed = false;
    private boolean refreshPending = false;
    private boolean optionEnabled;

    // 目前顯示的層級群組：0 詞頻、1 全民英檢、2 高中英檢、3 多益、4 使用者
    private int currentLevelGroup = 0;
    private int savedIndex = 0;

    // 左下角圖像按鈕工具列-詞頻
    private ImageButton freq1Button = null;
    private ImageButton freq2Button = null;
    private ImageButton freq3Button = null;
    private ImageButton freq4Button = null;
    private ImageButton freq5Button = null;
    private ImageButton freq6Button = null;
    private ImageButton freq7Button = null;
    private ImageButton freq8Button = null;
    // 左下角圖像按鈕工具列-全民英檢
    private ImageButton gept1Button = null;
    private ImageButton gept2Button = null;
    private ImageButton gept3Button = null;
    // 左下角圖像按鈕工具列-高中英檢
    private ImageButton ceec1Button = null;
    private ImageButton ceec2Button = null;
    private ImageButton ceec3Button = null;
    private ImageButton ceec4Button = null;
    private ImageButton ceec5Button = null;
    private ImageButton ceec6Button = null;
    // 左下角圖像按鈕工具列-多益
    private ImageButton toeicButton = null;
    // 左下角圖像按鈕工具列-使用者
    private ImageButton member1Button = null;
    private ImageButton member2Button = null;
    private ImageButton member3Button = null;
    private ImageButton member4Button = null;
    private ImageButton member5Button = null;
    private ImageButton member6Button = null;
    private ImageButton member7Button = null;
    private ImageButton member8Button = null;
    private ImageButton member9Button = null;

    /**
     * These eight flags drive freq1 to freq8 in order: Bit0 sets freq1 and Bit7 sets freq8.
     */
    private boolean flagSet1Bit0 = false;
    private boolean flagSet1Bit1 = false;
    private boolean flagSet1Bit2 = false;
    private boolean flagSet1Bit3 = false;
    private boolean flagSet1Bit4 = false;
    private boolean flagSet1Bit5 = false;
    private boolean flagSet1Bit6 = false;
    private boolean flagSet1Bit7 = false;

    private boolean gept1Selected = false;
    private boolean gept2Selected = false;
    private boolean gept3Selected = false;

    private boolean ceec1Selected = false;
    private boolean ceec2Selected = false;
    private boolean ceec3Selected = false;
    private boolean ceec4Selected = false;
    private boolean ceec5Selected = false;
    private boolean ceec6Selected = false;

    private boolean toeicSelected = false;

    private boolean isHighlighted = false;

    private boolean member1Selected = false;
    private boolean member2Selected = false;
    private boolean member3Selected = false;
    private boolean member4Selected = false;
    private boolean member5Selected = false;
    private boolean member6Selected = false;
    private boolean member7Selected = false;

    // 左下角圖像按鈕工具列;群組範圍
    private LinearLayout memberLayout = null;
    private LinearLayout freqLayout = null;
    private LinearLayout toeicLayout = null;
    private LinearLayout geptLayout = null;
    private LinearLayout ceecLayout = null;
    private LinearLayout innerMyWordsLayout = null;

    private ArticleBookmarkStore exampleBookmarkDb = null;

    /**
     * Builds and shows a modal word dialog with level buttons, pronunciation, HTML content and up
     * to four level badges.
     */
    private void showVocabularyDialog(String word, String content, int gept, int ceec, int toeic, int freq)
    {
        LinearLayout ll = (LinearLayout)(getLayoutInflater().inflate(R.layout.layout_vocabulary_info, null));

        if(null == ll)
        {
            return;
        }

        // A new engine is created each time the dialog opens and is released only in the close
        // handler below. Language and rate are applied only after onInit reports success, and
        // initialization finishes asynchronously.
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                // -1 is TextToSpeech.ERROR. On failure the engine keeps its default language and
                // rate.
                if (status != -1)
                {
                    textToSpeech.setLanguage(Locale.US);
                    // 0.5 speaks at half the normal rate.
                    textToSpeech.setSpeechRate(0.5f);
                }
            }
        });

        final ImageButton addButton = (ImageButton)ll.findViewById(R.id.btn_wordlevel_add1);
        final ImageButton setButton = (ImageButton)ll.findViewById(R.id.btn_wordlevel_set7);
        final StudyStatsManager statsManager = StudyStatsManager.getInstance();
        WordEntry entry = statsManager.findWord(word);
        // A word with no stored entry is treated as level 0.
        int wordLevel = 0;

        if(null != entry)
        {
            wordLevel = entry.level;
        }

        final ImageView levelViewer = (ImageView)ll.findViewById(R.id.image_word_level);

        if(null != levelViewer)
        {
            setLevelIcon(levelViewer, wordLevel);
        }

        if(null != addButton)
        {
            if(null != word && 0 < word.length())
            {
                // Level 7 is the value the set button jumps to. At 7 the add button stays hidden,
                // so it is offered only below that level.
                addButton.setVisibility((7==wordLevel) ? View.GONE : View.VISIBLE);
            }
            else
            {
                addButton.setVisibility(View.GONE);
            }

            addButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // increaseLevel returns the new level. The icon and buttons follow that return
                    // value, not wordLevel captured when the dialog opened.
                    int iLevel = statsManager.increaseLevel(word);
                    setLevelIcon(levelViewer, iLevel);

                    if(7 == iLevel)
                    {
                        if(null != addButton)
                        {
                            addButton.setVisibility(View.GONE);
                        }

                        if(null != setButton)
                        {
                            setButton.setVisibility(View.GONE);
                        }
                    }

                    // The text is redrawn only once the activity reports it is ready. Before that,
                    // the level change is stored without refreshing the view.
                    if(isReady)
                    {
                        showContent();
                    }
                }
            });
        }

        if(null != setButton)
        {
            setButton.setVisibility((null != word && 0 < word.length() && 7 != wordLevel) ? View.VISIBLE : View.GONE);
            setButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The icon and buttons change only when setFamiliarity returns true. On false the
                    // dialog stays as it was.
                    if(statsManager.setFamiliarity(word, 7))
                    {
                        setLevelIcon(levelViewer, 7);

                        if(null != addButton)
                        {
                            addButton.setVisibility(View.GONE);
                        }

                        if(null != setButton)
                        {
                            setButton.setVisibility(View.GONE);
                        }

                        if(isReady)
                        {
                            showContent();
                        }
                    }
                }
            });
        }

        TextView vocabularyText = (TextView)ll.findViewById(R.id.textview_vocabulary);
        if (vocabularyText != null)
        {
            vocabularyText.setText((null != word) ? word : "");
        }
        ImageButton pronounceButton = (ImageButton)ll.findViewById(R.id.btn_pronounce);
        if (pronounceButton != null)
        {
            // An empty word hides the button, but the listener is still attached.
            if ((word == null) || (word.length() == 0))
                pronounceButton.setVisibility(View.GONE);
            pronounceButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // QUEUE_FLUSH drops speech still in progress, so repeated taps restart the
                    // word instead of queueing it.
                    textToSpeech.speak(word, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID_KEY);
                }
            });
        }
        TextView contentText = (TextView)ll.findViewById(R.id.textview_content);
        if (contentText != null)
        {
            // Content is parsed as HTML, so its tags become spans rather than visible text.
            SpannableString ss = new SpannableString(Html.fromHtml(content));

            contentText.setText(ss);
        }

        // 顯示「層級」資訊
        LinearLayout indicatorBarLayout = (LinearLayout)ll.findViewById(R.id.layout_indicator_bar);
        ImageView image_wordfreq = (ImageView)ll.findViewById(R.id.image_wf_level);
        ImageView image_gept = (ImageView)ll.findViewById(R.id.image_gept_level);
        ImageView image_ceec = (ImageView)ll.findViewById(R.id.image_ceec_level);
        ImageView image_toeic = (ImageView)ll.findViewById(R.id.image_toeic_level);

        // The bar is made visible only when at least one of the four levels is positive. Otherwise
        // it keeps its layout default.
        if((null != indicatorBarLayout) &&
                (0 < gept || 0 < ceec || 0 < toeic || 0 < freq))
        {
            indicatorBarLayout.setVisibility(View.VISIBLE);

            if(null != image_gept)
            {
                // freq 1 to 8 map to the eight frequency icons. Any other value, such as 0 or 9,
                // hides the image.
                if(1 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq1);
                }
                else if(2 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq2);
                }
                else if(3 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq3);
                }
                else if(4 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq4);
                }
                else if(5 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq5);
                }
                else if(6 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq6);
                }
                else if(7 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq7);
                }
                else if(8 == freq)
                {
                    image_wordfreq.setBackgroundResource(R.drawable.level_freq8);
                }
                else
                {
                    image_wordfreq.setVisibility(View.GONE);
                }
            }

            if(null != image_gept)
            {
                // gept 1 to 3 have icons. Other values hide the image.
                if(1 == gept)
                {
                    image_gept.setBackgroundResource(R.drawable.level_gept1);
                }
                else if(2 == gept)
                {
                    image_gept.setBackgroundResource(R.drawable.level_gept2);
                }
                else if(3 == gept)
                {
                    image_gept.setBackgroundResource(R.drawable.level_gept3);
                }
                else
                {
                    image_gept.setVisibility(View.GONE);
                }
            }

            if(null != image_ceec)
            {
                // ceec 1 to 6 have icons. Other values hide the image.
                if(1 == ceec)
                {
                    image_ceec.setBackgroundResource(R.drawable.level_ceec1);
                }
                else if(2 == ceec)
                {
                    image_ceec.setBackgroundResource(R.drawable.level_ceec2);
                }
                else if(3 == ceec)
                {
                    image_ceec.setBackgroundResource(R.drawable.level_ceec3);
                }
                else if(4 == ceec)
                {
                    image_ceec.setBackgroundResource(R.drawable.level_ceec4);
                }
                else if(5 == ceec)
                {
                    image_ceec.setBackgroundResource(R.drawable.level_ceec5);
                }
                else if(6 == ceec)
                {
                    image_ceec.setBackgroundResource(R.drawable.level_ceec6);
                }
                else
                {
                    image_ceec.setVisibility(View.GONE);
                }
            }

            if(null != image_toeic)
            {
                // TOEIC has a single icon, shown only for value 1.
                if(1 == toeic)
                {
                    image_toeic.setBackgroundResource(R.drawable.level_toeic);
                }
                else
                {
                    image_toeic.setVisibility(View.GONE);
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back and outside taps cannot dismiss the dialog, so it always closes through the handler
        // that shuts the speech engine down.
        builder.setCancelable(false);
        builder.setView(ll);
        builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(null != textToSpeech)
                {
                    textToSpeech.stop();
                    textToSpeech.shutdown();
                    textToSpeech = null;
                }

                dialog.dismiss();
            }
        });

        AlertDialog ad = builder.create();
        ad.show();
    }

    private void styleEditText(SyEditText txt, Typeface tf, float size)
    {
        // Sizes in sp follow the user's system font scale.
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        // The line height is 1.2 times the font's normal line height, with no extra spacing added.
        txt.setLineSpacing(0f, 1.2f);
        txt.setTextColor(Color.rgb(42, 42,42));
        txt.setLongClickable(false);
    }

    /**
     * Only ASCII letters, digits, hyphen and apostrophe count. "don't" and "x-ray" are all word
     * characters, while accented letters and other non-ASCII characters return false.
     */
    private boolean isWordChar(char c)
    {
        if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ('-' == c) || ('\'' == c) || ((c >= '0') && (c <= '9')))
        {
            return true;
        }

        return false;
    }

    /**
     * Shows only the toolbar group chosen by currentLevelGroup and sets each of its buttons to the
     * "a" drawable when selected and the "b" drawable otherwise.
     */
    private void updateLevelIcons()
    {
        // Nothing happens until all five group layouts are bound.
        if ((freqLayout == null) || (geptLayout == null) || (ceecLayout == null) || (toeicLayout == null) || (memberLayout == null))
        {
            return;
        }
        // Hidden groups are INVISIBLE, not GONE, so they keep their space and the toolbar does not
        // shift. Values outside 0 to 4 change nothing.
        if (currentLevelGroup == 0)
        {
            freqLayout.setVisibility(View.VISIBLE);
            geptLayout.setVisibility(View.INVISIBLE);
            ceecLayout.setVisibility(View.INVISIBLE);
            toeicLayout.setVisibility(View.INVISIBLE);
            memberLayout.setVisibility(View.INVISIBLE);
            innerMyWordsLayout.setVisibility(View.INVISIBLE);

            if (freq1Button != null)
            {
                freq1Button.setBackgroundResource(flagSet1Bit0 ? R.drawable.level_icon_freq1a : R.drawable.level_icon_freq1b);
            }

            if (freq2Button != null)
            {
                freq2Button.setBackgroundResource(flagSet1Bit1 ? R.drawable.level_icon_freq2a : R.drawable.level_icon_freq2b);
            }

            if (freq3Button != null)
            {
                freq3Button.setBackgroundResource(flagSet1Bit2 ? R.drawable.level_icon_freq3a : R.drawable.level_icon_freq3b);
            }

            if (freq4Button != null)
            {
                freq4Button.setBackgroundResource(flagSet1Bit3 ? R.drawable.level_icon_freq4a : R.drawable.level_icon_freq4b);
            }

            if (freq5Button != null)
            {
                freq5Button.setBackgroundResource(flagSet1Bit4 ? R.drawable.level_icon_freq5a : R.drawable.level_icon_freq5b);
            }

            if (freq6Button != null)
            {
                freq6Button.setBackgroundResource(flagSet1Bit5 ? R.drawable.level_icon_freq6a : R.drawable.level_icon_freq6b);
            }

            if (freq7Button != null)
            {
                freq7Button.setBackgroundResource(flagSet1Bit6 ? R.drawable.level_icon_freq7a : R.drawable.level_icon_freq7b);
            }

            if (freq8Button != null)
            {
                freq8Button.setBackgroundResource(flagSet1Bit7 ? R.drawable.level_icon_freq8a : R.drawable.level_icon_freq8b);
            }
        }
        else if (1 == currentLevelGroup)
        {
            freqLayout.setVisibility(View.INVISIBLE);
            geptLayout.setVisibility(View.VISIBLE);
            ceecLayout.setVisibility(View.INVISIBLE);
            toeicLayout.setVisibility(View.INVISIBLE);
            memberLayout.setVisibility(View.INVISIBLE);
            innerMyWordsLayout.setVisibility(View.INVISIBLE);

            if (gept1Button != null)
            {
                gept1Button.setBackgroundResource(gept1Selected ? R.drawable.level_icon_gept1a : R.drawable.level_icon_gept1b);
            }

            if (gept2Button != null)
            {
                gept2Button.setBackgroundResource(gept2Selected ? R.drawable.level_icon_gept2a : R.drawable.level_icon_gept2b);
            }

            if (gept3Button != null)
            {
                gept3Button.setBackgroundResource(gept3Selected ? R.drawable.level_icon_gept3a : R.drawable.level_icon_gept3b);
            }
        }
        else if (2 == currentLevelGroup)
        {
            freqLayout.setVisibility(View.INVISIBLE);
            geptLayout.setVisibility(View.INVISIBLE);
            ceecLayout.setVisibility(View.VISIBLE);
            toeicLayout.setVisibility(View.INVISIBLE);
            memberLayout.setVisibility(View.INVISIBLE);
            innerMyWordsLayout.setVisibility(View.INVISIBLE);

            if (ceec1Button != null)
            {
                ceec1Button.setBackgroundResource(ceec1Selected ? R.drawable.level_icon_ceec1a : R.drawable.level_icon_ceec1b);
            }

            if (ceec2Button != null)
            {
                ceec2Button.setBackgroundResource(ceec2Selected ? R.drawable.level_icon_ceec2a : R.drawable.level_icon_ceec2b);
            }

            if (ceec3Button != null)
            {
                ceec3Button.setBackgroundResource(ceec3Selected ? R.drawable.level_icon_ceec3a : R.drawable.level_icon_ceec3b);
            }

            if (ceec4Button != null)
            {
                ceec4Button.setBackgroundResource(ceec4Selected ? R.drawable.level_icon_ceec4a : R.drawable.level_icon_ceec4b);
            }

            if (ceec5Button != null)
            {
                ceec5Button.setBackgroundResource(ceec5Selected ? R.drawable.level_icon_ceec5a : R.drawable.level_icon_ceec5b);
            }

            if (ceec6Button != null)
            {
                ceec6Button.setBackgroundResource(ceec6Selected ? R.drawable.level_icon_ceec6a : R.drawable.level_icon_ceec6b);
            }
        }
        else if (3 == currentLevelGroup)
        {
            freqLayout.setVisibility(View.INVISIBLE);
            geptLayout.setVisibility(View.INVISIBLE);
            ceecLayout.setVisibility(View.INVISIBLE);
            toeicLayout.setVisibility(View.VISIBLE);
            memberLayout.setVisibility(View.INVISIBLE);
            innerMyWordsLayout.setVisibility(View.INVISIBLE);

            if (toeicButton != null)
            {
                toeicButton.setBackgroundResource(toeicSelected ? R.drawable.level_icon_toeica : R.drawable.level_icon_toeicb);
            }
        }
        else if (4 == currentLevelGroup)
        {
            // In group 4, innerMyWordsLayout's visibility is left to the isHighlighted branch
            // below.
            freqLayout.setVisibility(View.INVISIBLE);
            geptLayout.setVisibility(View.INVISIBLE);
            ceecLayout.setVisibility(View.INVISIBLE);
            toeicLayout.setVisibility(View.INVISIBLE);
            memberLayout.setVisibility(View.VISIBLE);

            // While isHighlighted is true, member8 and member9 replace the inner my-words layout.
            // When it is false they are GONE and the layout returns.
            if (isHighlighted)
            {
                if (null != innerMyWordsLayout)
                {
                    innerMyWordsLayout.setVisibility(View.GONE);
                }
                if (null != member8Button)
                {
                    member8Button.setBackgroundResource(R.drawable.level_icon_member8a);
                    member8Button.setVisibility(View.VISIBLE);
                }
                if (null != member9Button)
                {
                    // member9 reverses the usual pattern: "b" while highlighted and "a" otherwise.
                    member9Button.setBackgroundResource(R.drawable.level_icon_member9b);
                    member9Button.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (null != innerMyWordsLayout)
                {
                    innerMyWordsLayout.setVisibility(View.VISIBLE);
                }
                if (null != member8Button)
                {
                    member8Button.setBackgroundResource(R.drawable.level_icon_member8b);
                    member8Button.setVisibility(View.GONE);
                }
                if (null != member9Button)
                {
                    member9Button.setBackgroundResource(R.drawable.level_icon_member9a);
                    member9Button.setVisibility(View.GONE);
                }
            }

            // 使用者自訂的工具按鈕
            if (member1Button != null)
            {
                member1Button.setBackgroundResource(member1Selected ? R.drawable.level_icon_member1a : R.drawable.level_icon_member1b);
            }
            if (member2Button != null)
            {
                member2Button.setBackgroundResource(member2Selected ? R.drawable.level_icon_member2a : R.drawable.level_icon_member2b);
            }
            if (member3Button != null)
            {
                member3Button.setBackgroundResource(member3Selected ? R.drawable.level_icon_member3a : R.drawable.level_icon_member3b);
            }
            if (member4Button != null)
            {
                member4Button.setBackgroundResource(member4Selected ? R.drawable.level_icon_member4a : R.drawable.level_icon_member4b);
            }
            if (member5Button != null)
            {
                member5Button.setBackgroundResource(member5Selected ? R.drawable.level_icon_member5a : R.drawable.level_icon_member5b);
            }
            if (member6Button != null)
            {
                member6Button.setBackgroundResource(member6Selected ? R.drawable.level_icon_member6a : R.drawable.level_icon_member6b);
            }
            if (member7Button != null)
            {
                member7Button.setBackgroundResource(member7Selected ? R.drawable.level_icon_member7a : R.drawable.level_icon_member7b);
            }
        }
    }

    /**
     * Returns the nearest segment before iCurrentSegment that has at least one id stored for
     * sWord, or -1 when there is none, when not in book mode, or when no bookmark store is set.
     */
    private int findPreviousSegmentIndex(String sWord, int iCurrentSegment)
    {
        if (!isBookMode)
        {
            return -1;
        }
        if (exampleBookmarkDb == null)
        {
            return -1;
        }

        BookStore bs = BookStore.getInstance();
        // A negative current segment searches from the last segment. With a count of 10 the search
        // starts at 9, and with a current of 5 it checks 4 down to 0.
        int iLimit = (iCurrentSegment < 0) ? bs.getSegmentCount() : iCurrentSegment;
        int iPreviousSegment = iLimit - 1;

        // The current segment is never checked. With a current of 0 the loop does not run and the
        // result is -1.
        for (int i = iPreviousSegment; i >= 0; i--)
        {
            String sInfo = exampleBookmarkDb.getIdsInSegment(sWord, i);

            // The stored info is treated as a list wrapped in one character on each side. Two
            // characters or fewer, such as "[]", holds no ids.
            if ((sInfo == null) || (sInfo.length() <= 2))
            {
                continue;
            }
            // Strips the wrapping characters, so "[3,7]" becomes "3,7" and splits into two ids.
            String sFiltered = sInfo.substring(1, sInfo.length() - 1);
            String[] arrIds = sFiltered.split(",");

            // A body of only separators yields no ids: "[,]" becomes "," and splits to an empty
            // array, so that segment is skipped.
            if (arrIds.length <= 0)
            {
                continue;
            }

            return i;
        }

        return -1;
    }

}
