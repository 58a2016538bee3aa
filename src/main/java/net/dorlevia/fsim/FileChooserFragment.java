/*
 * Browses folders below the StorageHelper storage directory and lists subfolders plus files whose
 * names end in an accepted suffix; clicking a file passes its absolute path to a
 * FileChooserListener. onCreate takes the start folder from Settings2 (or a "file_path" argument)
 * and reads the option flags. onResume and each folder change call refresh, which refills the
 * shared files list behind the adapter and writes currentDir back to Settings2. A long click
 * stores selectedPath and shows a rename, delete, new-folder, cut and paste menu whose buttons are
 * looked up in the hosting activity's layout, so that layout must contain them; cut stores cutPath
 * and paste moves that entry into currentDir.
 */
package net.dorlevia.fsim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ListFragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorlevia.fsim.util.StorageHelper;

public class FileChooserFragment extends ListFragment
{
    private static final String TAG = "FileChooserFragment";
    
    /**
     * The same list object is held by the adapter, so refresh clears and refills it in place and
     * then calls notifyDataSetChanged instead of replacing it.
     */
    protected ArrayList<File> files;
    protected FileListAdapter adapter;
    /**
     * Folder listed by refresh; onListItemClick replaces it when a folder or ".." entry is
     * clicked.
     */
    protected File currentDir;
    protected boolean showHiddenFiles = false;
    /**
     * Suffixes checked with endsWith in ExtensionFilter; while null, every file is listed, and
     * folders are listed either way.
     */
    protected String[] acceptedExtensions;
    /**
     * Set once when the class is loaded; refresh never adds a ".." entry while currentDir equals
     * it, so it is the upper limit of browsing.
     */
    private static final File rootDir = StorageHelper.getInstance().getStorageDir();;
    private FileChooserListener listener;
    protected String selectedPath; /* selected file / folder for menu */
    private String cutPath; /* clipboard file / folder */
    protected boolean showAllDirs = false; /* show all directories (skip initial directory filtering) */ 
    protected boolean showMenu = true; /* show file menu (long click) */
    /**
     * Read only by refresh when the listing ends up empty, where it decides whether the start
     * folder still gets a ".." entry.
     */
    protected boolean showInitialParentDir = true;
    /**
     * Stays "/" unless a "file_path" argument is given; refresh compares currentDir with it to
     * decide whether to offer "..".
     */
    protected String initialDirPath = "/";
   
    /**
     * Passing null for "file_path" means onCreate keeps the folder saved in Settings2 as the start
     * folder; hidden files stay off and the start folder keeps its ".." entry when empty.
     */
    public static FileChooserFragment newInstance(String[] fileExtensions, boolean showAllDirs, boolean showMenu) {
        FileChooserFragment f = new FileChooserFragment();

        Bundle args = new Bundle();
        args.putString("file_path", null);
        args.putStringArray("accepted_file_extensions", fileExtensions);
        args.putBoolean("show_hidden_files", false);
        args.putBoolean("show_all_dirs", showAllDirs);
        args.putBoolean("show_menu", showMenu);
        args.putBoolean("show_initial_parent_dir", true);
        f.setArguments(args);

        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The saved folder is only the default; a non-null "file_path" argument below replaces it
        // and also becomes initialDirPath.
        currentDir = new File(Settings2.getInstance().fileChooserCurrentDir);
        files = new ArrayList<File>();
        // FileListAdapter gets its Context through getActivity(), so it can only be built once the
        // fragment is attached, as it is when onCreate runs.
        adapter = new FileListAdapter(files);
        setListAdapter(adapter);
        
        if(getArguments().getString("file_path") != null) {
             currentDir = new File(getArguments().getString("file_path"));
             initialDirPath = currentDir.getAbsolutePath();
        }
        showHiddenFiles = getArguments().getBoolean("show_hidden_files", false);
        // With no array in the arguments, acceptedExtensions keeps its null default and all files
        // are shown.
        if(getArguments().getStringArray("accepted_file_extensions") != null) {
            acceptedExtensions = getArguments().getStringArray("accepted_file_extensions");
        }
        showAllDirs = getArguments().getBoolean("show_all_dirs", false);
        showMenu = getArguments().getBoolean("show_menu", true);
        showInitialParentDir = getArguments().getBoolean("show_initial_parent_dir", true);
        
        Log.v(TAG, "FileChooserFragment created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.file_chooser_fragment, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        final LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The empty view is added to the ListView's parent so it is part of the view hierarchy,
        // which setEmptyView needs in order to show it while the list has no entries.
        final View emptyView = inflater.inflate(R.layout.file_chooser_empty_view, null);
        ((ViewGroup) getListView().getParent()).addView(emptyView);
        getListView().setEmptyView(emptyView);
        
        // The file menu starts hidden; only a long click on an entry makes it visible.
        getActivity().findViewById(R.id.llFileChooserMenu).setVisibility(View.GONE);
        
        if(showMenu)
        {
            Log.v(TAG, "setOnItemLongClickListener..");
            getListView().setOnItemLongClickListener(itemLongClickListener);
            
            Button btnFileRename = (Button) getActivity().findViewById(R.id.btnFileRename);
            btnFileRename.setOnClickListener(renameListener);

            Button btnFileDelete = (Button) getActivity().findViewById(R.id.btnFileDelete);
            btnFileDelete.setOnClickListener(deleteListener);

            Button btnFileNewFolder = (Button) getActivity().findViewById(R.id.btnFileNewFolder);
            btnFileNewFolder.setOnClickListener(newFolderListener);

            Button btnFileCut = (Button) getActivity().findViewById(R.id.btnFileCut);
            btnFileCut.setOnClickListener(cutListener);

            Button btnFilePaste = (Button) getActivity().findViewById(R.id.btnFilePaste);
            btnFilePaste.setOnClickListener(pasteListener);
            
            // Paste stays disabled until cutListener has stored a path in cutPath.
            btnFilePaste.setEnabled(false);
        }
    }

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id)
        {
            // Returning true consumes the long click, so no ordinary item click follows it.
            if(!showMenu) return true;
            
            final File file = (File) l.getItemAtPosition(position);
            
            selectedPath = file.getAbsolutePath();

            // The parent link built by refresh ends in "/..", so for it only the new-folder button
            // remains. Other entries show paste again, but whether it can be pressed still depends
            // on the enabled state set by cut and paste.
            if(selectedPath.endsWith("/..")) {
                getActivity().findViewById(R.id.btnFileRename).setVisibility(View.GONE);
                getActivity().findViewById(R.id.btnFileDelete).setVisibility(View.GONE);
                getActivity().findViewById(R.id.btnFileCut).setVisibility(View.GONE);
                getActivity().findViewById(R.id.btnFilePaste).setVisibility(View.GONE);
            } else {
                getActivity().findViewById(R.id.btnFileRename).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.btnFileDelete).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.btnFileCut).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.btnFilePaste).setVisibility(View.VISIBLE);
            }
            
            // A 300 ms vibration confirms that the menu opened; Vibrator.vibrate needs the VIBRATE
            // permission in the app manifest.
            Vibrator v2 = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v2.vibrate(300);
            
            Log.v(TAG, "currentFile: " + selectedPath);
            ((TextView) getActivity().findViewById(R.id.tvReplayFileName)).setText(file.getName());
            getActivity().findViewById(R.id.llFileChooserMenu).setVisibility(View.VISIBLE);
            
            return true;
        }
    };
    
    private View.OnClickListener renameListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            getActivity().findViewById(R.id.llFileChooserMenu).setVisibility(View.GONE);
            // Each dialog builds its own EditText, so the text from earlier dialogs is never
            // reused.
            final EditText input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            String oldFileName = selectedPath;
            // The extension is hidden from editing only when exactly one suffix is accepted and
            // the target is a regular file; folders and multi-suffix choosers show the full name.
            final boolean keepExtension = acceptedExtensions != null && acceptedExtensions.length == 1
                    && new File(selectedPath).isFile();
            if (keepExtension)
                oldFileName = oldFileName.replaceAll(".*/", "").replace(acceptedExtensions[0], "");
            else
                oldFileName = oldFileName.replaceAll(".*/", "");
            input.setText(oldFileName);
            
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.file_rename)
                    .setView(input)
                    .setPositiveButton(R.string.file_rename, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The selected entry comes from the current listing, so the new name
                            // is placed in currentDir next to it.
                            String fileName = currentDir.getAbsolutePath() + "/" + input.getText().toString();
                            if (keepExtension) fileName = fileName + acceptedExtensions[0];
                            File oldFile = new File(selectedPath);
                            // renameTo reports failure by returning false instead of throwing; the
                            // listing is refreshed whether or not it worked.
                            if(!oldFile.renameTo(new File(fileName))) {
                                Toast.makeText(getActivity(), String.format(getString(R.string.file_rename_failure), selectedPath) , Toast.LENGTH_LONG).show();
                            } else {
                                Log.v(TAG, selectedPath + " to " + fileName + " renamed");
                            }
                            refresh();
                        }
                    })
                    .setNegativeButton(R.string.file_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).show();
        }
    };
    
    private View.OnClickListener deleteListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            getActivity().findViewById(R.id.llFileChooserMenu).setVisibility(View.GONE);

            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.file_delete)
                    .setMessage(String.format(getString(R.string.file_delete_confirm), selectedPath))
                    .setPositiveButton(R.string.file_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            File oldFile = new File(selectedPath);
                            // File.delete removes only files and empty folders, so deleting a
                            // folder that still has contents fails and shows the toast.
                            if(!oldFile.delete())
                            {
                                Toast.makeText(getActivity(), String.format(getString(R.string.file_delete_failure), selectedPath) , Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Log.v(TAG, selectedPath + " deleted");
                            }
                            refresh();
                        }
                    })
                    .setNegativeButton(R.string.file_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).show();
        }
    }; 
    
    private View.OnClickListener newFolderListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            getActivity().findViewById(R.id.llFileChooserMenu).setVisibility(View.GONE);
            final EditText input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.file_new_folder)
                    .setView(input)
                    .setPositiveButton(R.string.file_new_folder_create, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String fileName = currentDir.getAbsolutePath() + "/" + input.getText().toString();
                            Log.v(TAG, "crate new dir " + currentDir.getAbsolutePath() + "/" + fileName);
                            // mkdir creates only the last path component; it fails if the name
                            // already exists or its parent folder is missing.
                            if(!new File(fileName).mkdir()) {
                                Toast.makeText(getActivity(), String.format(getString(R.string.file_new_folder_failure), fileName) , Toast.LENGTH_LONG).show();
                            } else {
                                Log.v(TAG, fileName + " created");
                            }
                            refresh();
                        }
                    })
                    .setNegativeButton(R.string.file_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).show();
        }
    }; 
    
    private View.OnClickListener cutListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Nothing moves yet and the menu stays open, so the user can change folder and press
            // paste there; the stored path outlives folder changes until paste runs.
            cutPath = new String(selectedPath);
            final Button btnFilePaste = (Button) getActivity().findViewById(R.id.btnFilePaste);
            btnFilePaste.setEnabled(true);
        }
    };
    
    private View.OnClickListener pasteListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            getActivity().findViewById(R.id.llFileChooserMenu).setVisibility(View.GONE);

            final Button btnFilePaste = (Button) getActivity().findViewById(R.id.btnFilePaste);
            btnFilePaste.setEnabled(false);
            
            File toCutFile = new File(cutPath);
            // The entry keeps its name and is moved into the folder now being shown. renameTo
            // returns false if the move fails, for example across file systems or onto an existing
            // name.
            if(!toCutFile.renameTo(new File(currentDir, toCutFile.getName())))
            {
                Toast.makeText(getActivity(), String.format(getString(R.string.file_paste_failure), cutPath, currentDir.getAbsolutePath()) , Toast.LENGTH_LONG).show();
            }
            else
            {
                Log.v(TAG, "could not move " + cutPath + " to " + currentDir.getAbsolutePath() + "/");
            }
            // The clipboard is emptied and paste disabled after every attempt, so one cut allows
            // exactly one paste try.
            cutPath = null;
            refresh();
        }
    };
    
    public void setListener(FileChooserListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onResume()
    {
        // Relisting on each resume picks up changes made while the fragment was paused and applies
        // the folder read in onCreate.
        refresh();
        super.onResume();
    }
    
    public void refresh()
    {
        // A ".." entry is added when the first visible entry is found, unless currentDir is
        // rootDir or, with showAllDirs false, currentDir is the start folder. With the default
        // initialDirPath of "/", this means every folder except rootDir gets one.
        files.clear();
        ExtensionFilter filter = new ExtensionFilter(acceptedExtensions);
        File[] allFiles = currentDir.listFiles(filter);
        if(allFiles != null && allFiles.length > 0)
        {
            int i = 0;
            for(File f : allFiles)
            {
                if(!f.isHidden() || showHiddenFiles)
                {
                    /* if at least 1 file or dir */
                    if(i++ == 0)
                    {
                        /* but not un root dir add '..' */
                        if(!currentDir.equals(rootDir) &&
                                (showAllDirs || !new File(initialDirPath).equals(currentDir))) {
                            /* if not un initial dir when showAllDirs == false */
                            files.add(new File(currentDir.getAbsolutePath() + "/.."));
                        }
                    }
                    
                    files.add(f);
                }
            }
            // The ".." entry points at the parent folder, so the comparator treats it as a folder;
            // "." sorts before letters and digits, which usually puts it at the top.
            Collections.sort(files, new FileComparator());
        }
        if(files.isEmpty())
        {
            // An empty folder, or one with only hidden entries, still gets a ".." link so the user
            // is not stuck. listFiles() also returns null when the path is not a directory or
            // cannot be read. In the initial directory the link depends on showInitialParentDir
            // rather than showAllDirs.
            if(!currentDir.equals(rootDir) &&
                    (showInitialParentDir || !new File(initialDirPath).equals(currentDir))) {
                files.add(new File(currentDir.getAbsolutePath() + "/.."));
            }
        }
        adapter.notifyDataSetChanged();
        Log.v(TAG, "changing directory to: " + currentDir);
        // Saving on every refresh makes the next onCreate reopen the last folder shown.
        Settings2.getInstance().fileChooserCurrentDir = currentDir.getAbsolutePath();
        Settings2.getInstance().saveSettings();
    }
    
    
    /**
     * Receives the absolute path of a file the user clicked; folders are never passed to it.
     */
    public static interface FileChooserListener {
        public void onFileSelected(String path);
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // A chooser that no caller gave a listener hands the chosen file to its activity.
        if(listener == null && activity instanceof FileChooserListener) {
            listener = (FileChooserListener) activity;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // A listener must be set with setListener, or supplied by the activity through onAttach,
        // before a file is clicked, since onListItemClick calls it without a check.
        listener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        File file = (File) l.getItemAtPosition(position);
        // Anything that is not a regular file, including the ".." entry, is treated as a folder to
        // open.
        if(file.isFile())
        {
            listener.onFileSelected(file.getAbsolutePath());
        }
        else
        {
            // The regex removes a "/name/.." pair, turning "/sdcard/notes/.." into "/sdcard", so
            // currentDir holds a plain path that equals rootDir and initialDirPath checks can
            // match.
            final String filePath = file.getAbsolutePath().replaceAll("/[^/]+/\\.\\.", "");
            currentDir = new File(filePath);
            refresh();
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Each row shows the entry's name and a file or folder icon; it reads the same list that
     * refresh fills.
     */
    private final class FileListAdapter extends ArrayAdapter<File>
    {
        private List<File> files;

        public FileListAdapter(List<File> files)
        {
            super(getActivity().getApplicationContext(), R.layout.file_chooser_list_item, android.R.id.text1, files);
            this.files = files;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // Reuses a recycled row when the ListView offers one and inflates a new one only
            // otherwise.
            if (view == null)
            {
                final LayoutInflater layoutInflater =
                        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.file_chooser_list_item, parent, false);
            }

            final File file = files.get(position);

            final ImageView imageView = (ImageView) view.findViewById(R.id.file_picker_image);
            final TextView textView = (TextView) view.findViewById(R.id.file_picker_text);
            textView.setSingleLine(true);
            textView.setText(file.getName());
            // Folders and the ".." entry both get the folder icon, since only regular files pass
            // isFile.
            if(file.isFile()) {
                imageView.setImageResource(R.drawable.file);
            } else {
                imageView.setImageResource(R.drawable.folder);
            }
            
            return view;
        }
    }
    

	/**
	 * Puts folders before files and orders names within each group ignoring case. For a folder
	 * "Docs" and files "b.txt" and "A.txt", the order is Docs, A.txt, b.txt. Entries that are
	 * neither file nor folder are compared by name only.
	 */
	private final class FileComparator implements Comparator<File> {
	
	    @Override
	    public int compare(File o1, File o2) {
	        // Same object means equal without touching the file system.
	        if(o1 == o2) return 0;
	        
	        if(o1.isDirectory() && o2.isFile()) {
	            // directories before files
                return -1;
            }
	        
	        if(o1.isFile() && o2.isDirectory()) {
	            // sort first dirs then files
	            return 1;
	        }
	        
	        return o1.getName().compareToIgnoreCase(o2.getName());
	    }
	}

	/**
	 * Folders always pass, so navigation works whatever the suffixes are; files pass only if a
	 * suffix matches or no suffixes are set.
	 */
	private final class ExtensionFilter implements FilenameFilter {

        private String[] extensions;

        public ExtensionFilter(String[] fileExtensions) {
            this.extensions = fileExtensions;
        }

        @Override
        public boolean accept(File dir, String filename) {
            // Builds a File for each name and asks the file system, so each listed entry costs one
            // extra lookup.
            if (new File(dir, filename).isDirectory()) {
                return true;
            }
            // The first matching suffix accepts the file. endsWith is case sensitive, so ".txt"
            // does not match "NOTES.TXT".
            if (extensions != null && extensions.length > 0) {
                for (int i = 0; i < extensions.length; i++) {
                    if (filename.endsWith(extensions[i])) {
                        return true;
                    }
                }
                return false;
            }
            // A null or empty suffix array accepts every file.
            return true;
        }
    }
}
