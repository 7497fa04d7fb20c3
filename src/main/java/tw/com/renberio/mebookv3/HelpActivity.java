/*
 * Shows a tabbed help screen. Six tab buttons each select a set of drawable images, and a
 * ViewPager pages through one fragment per image of the selected tab. currentTab is the shared
 * state: the tab click handlers set it, buildFragments reads it to pick the image list, and
 * reloadPager swaps in a fresh adapter and returns to the first page. Closing, by the close button
 * or the back key, goes through handleExit. That method either finishes at once or first shows a
 * tip dialog when the intent's "ShowExitTip" extra is true.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import tw.com.renberio.mebooksub.R;

public class HelpActivity extends AppCompatActivity {
    /**
     * One value per tab button. Each value maps to one image array in buildFragments and to one
     * pair of "a" (normal) and "b" (selected) backgrounds.
     */
    private enum HelpTab {
        TAB_BEGINNER, TAB_READ, TAB_VOC, TAB_TEST, TAB_ICRT, TAB_VIDEO_VOC,
    }

    /**
     * The tab whose images the pager shows. onCreate resets it to TAB_BEGINNER, so the screen
     * always opens on the beginner tab.
     */
    private HelpTab currentTab = HelpTab.TAB_BEGINNER;

    /**
     * Taken from the "ShowExitTip" extra, defaulting to false. It decides whether handleExit asks
     * before closing.
     */
    private boolean showExitTip = false;

    private ViewPager viewPager;

    /**
     * Rebuilds the pages for currentTab. The old adapter is cleared first so the pager drops the
     * previous tab's pages before a new adapter with the new list is set. Then the pager jumps
     * back to page 0, because the new tab may have fewer pages than the old position.
     */
    private void reloadPager() {
        if (null != viewPager) {
            viewPager.setAdapter(null);

            ArrayList<Fragment> pages = buildFragments();
            HelpPagerAdapter pageAdapter = new HelpPagerAdapter(getSupportFragmentManager(), pages);
            viewPager.setAdapter(pageAdapter);
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Puts every tab button on its "a" drawable. Callers then set the chosen tab's "b" drawable,
     * so only that tab looks selected. Buttons missing from the layout are skipped.
     */
    private void resetTabBackgrounds() {
        {
            ImageButton button = (ImageButton) findViewById(R.id.btn_beginner);
            if (null != button) {
                button.setBackgroundResource(R.drawable.help_bt_beginnera);
            }
        }

        {
            ImageButton button = (ImageButton) findViewById(R.id.btn_read);
            if (null != button) {
                button.setBackgroundResource(R.drawable.help_bt_reada);
            }
        }

        {
            ImageButton button = (ImageButton) findViewById(R.id.btn_voc);
            if (null != button) {
                button.setBackgroundResource(R.drawable.help_bt_voca);
            }
        }

        {
            ImageButton button = (ImageButton) findViewById(R.id.btn_test);
            if (null != button) {
                button.setBackgroundResource(R.drawable.help_bt_testa);
            }
        }

        {
            ImageButton button = (ImageButton) findViewById(R.id.btn_icrt);
            if (null != button) {
                button.setBackgroundResource(R.drawable.help_bt_icrta);
            }
        }

        {
            ImageButton button = (ImageButton) findViewById(R.id.btn_video_voc);
            if (null != button) {
                button.setBackgroundResource(R.drawable.help_bt_videoa);
            }
        }
    }

    /**
     * Returns one fragment per drawable id of currentTab, in array order, each made by
     * FragmentFactory.newInstance. For example, TAB_TEST gives two pages and TAB_BEGINNER gives
     * nine. resId stays null only if currentTab matches no branch; the list is then empty and the
     * pager shows nothing.
     */
    private ArrayList<Fragment> buildFragments() {
        ArrayList<Fragment> fragments = new ArrayList<>();

        int[] resId = null;

        if (HelpTab.TAB_BEGINNER == currentTab) {
            resId = new int[] {
                R.drawable.beginner_pi_01,
                R.drawable.beginner_pi_02,
                R.drawable.beginner_pi_03,
                R.drawable.beginner_pi_04,
                R.drawable.beginner_pi_05,
                R.drawable.beginner_pi_06,
                R.drawable.beginner_pi_07,
                R.drawable.beginner_pi_08,
                R.drawable.beginner_pi_09,
            };
        } else
        if (HelpTab.TAB_READ == currentTab) {
            resId = new int[] {
                R.drawable.read_pi_01,
                R.drawable.read_pi_02,
                R.drawable.read_pi_03,
                R.drawable.read_pi_04,
            };
        } else
        if (HelpTab.TAB_VOC == currentTab) {
            resId = new int[] {
                    R.drawable.voc_pi_01,
                    R.drawable.voc_pi_02,
                    R.drawable.voc_pi_03,
                    R.drawable.voc_pi_04,
                    R.drawable.voc_pi_05,
                    R.drawable.voc_pi_06,
                    R.drawable.voc_pi_07,
                    R.drawable.voc_pi_08,
            };
        } else
        if (HelpTab.TAB_TEST == currentTab) {
            resId = new int[] {
                    R.drawable.test_pi_01,
                    R.drawable.test_pi_02,
            };
        } else
        if (HelpTab.TAB_ICRT == currentTab) {
            resId = new int[] {
                    R.drawable.icrt_pi_01,
                    R.drawable.icrt_pi_02,
                    R.drawable.icrt_pi_03,
            };
        } else
        if (HelpTab.TAB_VIDEO_VOC == currentTab) {
            resId = new int[] {
                    R.drawable.video_pi_01,
                    R.drawable.video_pi_02,
            };
        }

        if (null != resId) {
            for (int i = 0; i < resId.length; i++) {
                fragments.add(FragmentFactory.newInstance(resId[i]));
            }
        }

        return fragments;
    }

    /**
     * Pager adapter over a fixed list that is built beforehand. A new adapter is created on each
     * tab change instead of changing this list in place.
     */
    private class HelpPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> fragments;

        public HelpPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        // Page count
        @Override
        public int getCount() {
            // A null list counts as zero pages, so getItem is never asked for a position.
            return (null != fragments ? fragments.size() : 0);
        }

        // Page at the given position
        @Override
        public Fragment getItem(int position) {
            return (null != fragments ? fragments.get(position) : null);
        }
    }

    /**
     * With the tip enabled, the dialog cannot be cancelled by touching outside it or by the back
     * key. The activity finishes only when the close button in the dialog is pressed. Without the
     * tip it finishes at once.
     */
    private void handleExit() {
        if (showExitTip) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
            builder.setMessage(getString(R.string.msg_help_exit_tip));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            finish();
        }
    }

    /**
     * Wires the six tab buttons; the blocks differ only in tab value, button id and drawables.
     * Each block highlights its button now if it is the current tab. Its listener ignores clicks
     * on the tab already shown, which avoids a pager rebuild and keeps the current page. Otherwise
     * the listener sets currentTab, restyles the tabs and reloads the pager.
     */
    private void bindTabButtons() {
        {
            final ImageButton b = (ImageButton) findViewById(R.id.btn_beginner);
            if (null != b) {
                // When called from onCreate, currentTab is TAB_BEGINNER, so only the beginner
                // block applies its selected background here.
                if (HelpTab.TAB_BEGINNER == currentTab) {
                    resetTabBackgrounds();
                    b.setBackgroundResource(R.drawable.help_bt_beginnerb);
                }

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (HelpTab.TAB_BEGINNER == currentTab) {
                            return;
                        }

                        // currentTab must change before reloadPager, because buildFragments reads
                        // it to choose the images.
                        currentTab = HelpTab.TAB_BEGINNER;
                        resetTabBackgrounds();
                        b.setBackgroundResource(R.drawable.help_bt_beginnerb);

                        reloadPager();
                    }
                });
            }
        }

        {
            final ImageButton b = (ImageButton) findViewById(R.id.btn_read);
            if (null != b) {
                if (HelpTab.TAB_READ == currentTab) {
                    resetTabBackgrounds();
                    b.setBackgroundResource(R.drawable.help_bt_readb);
                }

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (HelpTab.TAB_READ == currentTab) {
                            return;
                        }

                        // Set before reloadPager so the read images are the ones built.
                        currentTab = HelpTab.TAB_READ;
                        resetTabBackgrounds();
                        b.setBackgroundResource(R.drawable.help_bt_readb);

                        reloadPager();
                    }
                });
            }
        }

        {
            final ImageButton b = (ImageButton) findViewById(R.id.btn_voc);
            if (null != b) {
                if (HelpTab.TAB_VOC == currentTab) {
                    resetTabBackgrounds();
                    b.setBackgroundResource(R.drawable.help_bt_vocb);
                }

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (HelpTab.TAB_VOC == currentTab) {
                            return;
                        }

                        currentTab = HelpTab.TAB_VOC;
                        resetTabBackgrounds();
                        b.setBackgroundResource(R.drawable.help_bt_vocb);

                        reloadPager();
                    }
                });
            }
        }

        {
            final ImageButton b = (ImageButton) findViewById(R.id.btn_test);
            if (null != b) {
                if (HelpTab.TAB_TEST == currentTab) {
                    resetTabBackgrounds();
                    b.setBackgroundResource(R.drawable.help_bt_testb);
                }

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (HelpTab.TAB_TEST == currentTab) {
                            return;
                        }

                        currentTab = HelpTab.TAB_TEST;
                        resetTabBackgrounds();
                        b.setBackgroundResource(R.drawable.help_bt_testb);

                        reloadPager();
                    }
                });
            }
        }

        {
            final ImageButton b = (ImageButton) findViewById(R.id.btn_icrt);
            if (null != b) {
                if (HelpTab.TAB_ICRT == currentTab) {
                    resetTabBackgrounds();
                    b.setBackgroundResource(R.drawable.help_bt_icrtb);
                }

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (HelpTab.TAB_ICRT == currentTab) {
                            return;
                        }

                        currentTab = HelpTab.TAB_ICRT;
                        resetTabBackgrounds();
                        b.setBackgroundResource(R.drawable.help_bt_icrtb);

                        reloadPager();
                    }
                });
            }
        }

        {
            final ImageButton b = (ImageButton) findViewById(R.id.btn_video_voc);
            if (null != b) {
                if (HelpTab.TAB_VIDEO_VOC == currentTab) {
                    resetTabBackgrounds();
                    b.setBackgroundResource(R.drawable.help_bt_videob);
                }

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (HelpTab.TAB_VIDEO_VOC == currentTab) {
                            return;
                        }

                        currentTab = HelpTab.TAB_VIDEO_VOC;
                        resetTabBackgrounds();
                        b.setBackgroundResource(R.drawable.help_bt_videob);

                        reloadPager();
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        showExitTip = getIntent().getBooleanExtra("ShowExitTip", false);

        // Set before bindTabButtons so the initial highlight matches the pages built at the end of
        // onCreate.
        currentTab = HelpTab.TAB_BEGINNER;

        bindTabButtons();

        {
            ImageButton button = (ImageButton) findViewById(R.id.btn_close);
            if (null != button) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleExit();
                    }
                });
            }
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        if (null != viewPager) {
            // Same steps as reloadPager, minus clearing the adapter, since none is set yet.
            ArrayList<Fragment> pages = buildFragments();
            HelpPagerAdapter pageAdapter = new HelpPagerAdapter(getSupportFragmentManager(), pages);
            viewPager.setAdapter(pageAdapter);
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through handleExit and consumed by returning true, so default
        // back handling does not finish the activity and skip the tip. All other keys get the
        // default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            handleExit();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
