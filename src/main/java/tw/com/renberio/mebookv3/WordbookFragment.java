/*
 * Shows one book's word groups and connects them to the study and word-choice screens. onCreate
 * opens the group database for the book and onDestroy closes it. onCreateView builds the list and
 * refreshGroups fills it. A tap on a row starts VocContentActivity with the group's words. The
 * new-group dialog and each row's edit button lead to editGroup, which starts
 * VocWordGroupEditWordsActivity for a result. onActivityResult then saves or deletes the group and
 * refreshes the list.
 */
package tw.com.renberio.mebookv3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.WordQuery;

/**
 * The vocabulary book's word-group tab: the member's word groups of the book
 * ({@code <bookId>-wordbook.sqlite}). Tapping a group studies its words (VocContentActivity); its
 * edit button, or a new group, chooses the words among all the book's words
 * (VocWordGroupEditWordsActivity). A group left with no word is deleted.
 */
public class WordbookFragment extends Fragment {

    /**
     * Request code that onActivityResult checks, so results started by other requests are ignored.
     */
    static final int REQUEST_EDIT_GROUP = 1001;

    private String bookId = null;
    private WordbookDatabase database = null;
    /**
     * Backs the adapter: list positions are indexes into this list, and it is refilled in place by
     * refreshGroups.
     */
    private final ArrayList<String> groupNames = new ArrayList<String>();
    private GroupAdapter adapter = null;
    private TextView emptyView = null;

    public static WordbookFragment newInstance(String bookId) {
        WordbookFragment fragment = new WordbookFragment();
        Bundle args = new Bundle();
        args.putString("BookID", bookId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookId = getArguments().getString("BookID");
        // The database opens here and closes in onDestroy, so it stays open across view rebuilds
        // for the whole life of the fragment.
        database = new WordbookDatabase(getActivity(), String.format("%s-wordbook.sqlite", bookId));
        database.openDatabase();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        database.closeDatabase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wordbook, container, false);
        emptyView = (TextView) view.findViewById(R.id.textview_empty);

        ListView listView = (ListView) view.findViewById(R.id.listview_groups);
        adapter = new GroupAdapter(inflater);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position matches groupNames because the adapter reads that same list.
                studyGroup(groupNames.get(position));
            }
        });

        view.findViewById(R.id.btn_new_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askGroupName();
            }
        });

        // Runs after adapter and emptyView are set, so the first fill updates both.
        refreshGroups();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a finished edit of this fragment's request that came back with data.
        if (REQUEST_EDIT_GROUP != requestCode || Activity.RESULT_OK != resultCode || null == data)
            return;

        String groupName = data.getStringExtra("GroupNameKey");
        String words = data.getStringExtra("GroupWordsReturn");
        if (null == groupName)
            return;
        // A missing word string means the group now has no word, so its rows are deleted.
        if (null == words) {
            database.deleteGroup(groupName);
        } else {
            // The words come back joined by ';'; for example, "apple;bear" is saved as apple at
            // position 0 and bear at position 1.
            database.saveGroup(groupName, new ArrayList<String>(Arrays.asList(words.split(";"))));
        }
        refreshGroups();
    }

    /**
     * Reloads names from the database each time instead of patching the list, so saves and deletes
     * always show.
     */
    private void refreshGroups() {
        groupNames.clear();
        groupNames.addAll(database.getGroupNames());
        // The adapter and the empty label exist only after onCreateView, so a refresh before then
        // only updates groupNames.
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
        if (null != emptyView) {
            emptyView.setVisibility(groupNames.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void studyGroup(String groupName) {
        ArrayList<String> words = database.getGroupWords(groupName);
        // A group with no stored word does not open the study screen.
        if (words.isEmpty())
            return;
        Intent intent = new Intent(getActivity(), VocContentActivity.class);
        intent.putExtra("UnitName", groupName);
        intent.putExtra("ContentMode", 0);
        intent.putExtra("WordArray", words);
        intent.putExtra("WordIndex", 0);
        intent.putExtra("BookID", bookId);
        startActivity(intent);
    }

    private void askGroupName() {
        final EditText nameText = new EditText(getActivity());
        nameText.setSingleLine(true);
        nameText.setHint(R.string.wordbook_group_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.wordbook_new_group);
        builder.setView(nameText);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Surrounding spaces are trimmed, and a blank name is ignored. An existing name
                // opens that group's words for editing instead of making a new group.
                String name = nameText.getText().toString().trim();
                dialog.dismiss();
                if (name.length() > 0) {
                    editGroup(name);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /** Opens the word choice for the group (a new name starts with no word chosen). */
    void editGroup(String groupName) {
        // An unknown (new) name returns an empty list, so the chooser starts with nothing
        // selected.
        ArrayList<String> groupWords = database.getGroupWords(groupName);

        Intent intent = new Intent(getActivity(), VocWordGroupEditWordsActivity.class);
        Bundle extras = new Bundle();
        extras.putString("GroupNameKey", groupName);
        extras.putStringArray("AllWordListKey", allBookWords());
        extras.putStringArray("GroupWordListKey", groupWords.toArray(new String[0]));
        intent.putExtras(extras);
        // The result comes back to onActivityResult under REQUEST_EDIT_GROUP.
        startActivityForResult(intent, REQUEST_EDIT_GROUP);
    }

    /** The words of every lesson of the open book, in book order, each once. */
    private static String[] allBookWords() {
        // LinkedHashSet keeps the first occurrence of each word in order; for example, lessons
        // [a,b] and [b,c] give a, b, c.
        LinkedHashSet<String> words = new LinkedHashSet<String>();
        // Reads the lessons of whatever book ContentManager has open at the moment of the call.
        for (String sessionId : ContentManager.getInstance().getSessionIds()) {
            words.addAll(WordQuery.getInstance().getWordList(sessionId));
        }
        return words.toArray(new String[0]);
    }

    private class GroupAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        GroupAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return groupNames.size();
        }

        @Override
        public String getItem(int position) {
            return groupNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no own id, so the position serves as one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when one is given, and inflates a new one only otherwise.
            View view = (null != convertView) ? convertView : inflater.inflate(R.layout.list_cell_voc_word_group, parent, false);
            final String groupName = getItem(position);
            ((TextView) view.findViewById(R.id.textview_group_name)).setText(groupName);
            ((TextView) view.findViewById(R.id.textview_group_count)).setText(
                    getString(R.string.wordbook_group_word_count, database.getGroupWords(groupName).size()));
            // The listener is set again on every bind, so a recycled row edits the group it now
            // shows, not the one it showed before.
            view.findViewById(R.id.btn_edit_group).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editGroup(groupName);
                }
            });
            return view;
        }
    }
}
