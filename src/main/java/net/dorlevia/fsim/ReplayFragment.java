/*
 * Shows three horizontal lists of replays (recent, best and archived), each backed directly by a
 * list held in the Settings2 singleton, and lets the user open, delete, share or archive them. A
 * tap hands the ReplayInfo to the hosting activity through ReplaySelectedListener. A long press
 * stores the item in currentReplay, which the later delete, share and archive actions all work on,
 * and then either starts a drag or, without drag support, archives the item at once. Archiving
 * copies the file into the archive directory, inserts a clone into the pending list and rewrites a
 * small index file of hash codes. Thumbnails are decoded in one batch on first use and recycled in
 * onDestroy, and a FileChooserFragment can be laid over the activity to open a replay file from
 * storage.
 */
package net.dorlevia.fsim;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.dorlevia.fsim.simulation.ReplayInfo;
import net.dorlevia.fsim.simulation.ReplayManager;
import net.dorlevia.fsim.util.HorizontalListView;
import net.dorlevia.fsim.util.StorageHelper;

/**
 * The hosting activity must implement ReplaySelectedListener, which onAttach checks. The
 * FileChooserListener method here only logs; results from the chooser arrive through the separate
 * listener set in onReplayFileOpen.
 */
public class ReplayFragment extends Fragment 
	implements FileChooserFragment.FileChooserListener 
{	
	/**
	 * Created on the first call to onReplayFileOpen and shown again on later calls; null until
	 * then.
	 */
	private FileChooserFragment fileChooser;
	/**
	 * Full-screen container that holds fileChooser; it is created at the same time as fileChooser,
	 * so both are null or both are set.
	 */
	private View fileChooserContainer;
	
	/**
	 * Takes no arguments, so a fragment built here carries no state beyond its defaults.
	 */
	public static ReplayFragment newInstance() {
		return new ReplayFragment();
	}
	
    /** 
     * Interface must be implemented by activities that host ReplayFragment.
     * Hosting activity can use this callback to load replay.
     */
    public interface ReplaySelectedListener {
        /**
         * Called when a row in any of the three lists is tapped, and when the file chooser returns
         * a file whose replay info could be read.
         */
        public void onReplaySelected(ReplayInfo info);
    }
    
    /**
     * Set in onAttach and cleared in onDetach, so it is null between a detach and the next attach.
     */
    private ReplaySelectedListener selectionListener;
    /**
     * One of eight thumbnails, one for each area, time-of-day and cloud combination. All eight are
     * decoded together by getThumbnail and recycled in onDestroy.
     */
    private Bitmap kscDayClearThumb;
	private Bitmap kscDayOvercastThumb;
	private Bitmap kscNightClearThumb;
	private Bitmap kscNightOvercastThumb;
	private Bitmap edwDayClearThumb;
	private Bitmap edwDayOvercastThumb;
	private Bitmap edwNightClearThumb;
	private Bitmap edwNightOvercastThumb;
	/**
	 * Set by a long press on any list; deleteCurrentReplay, shareCurrentReplay and
	 * addReplayToArchive all act on this item rather than on the dragged view.
	 */
	private ReplayInfo currentReplay;           // used for file dragging
	private ReplayAdapter previousAdapter;      // recent previous replays
    private ReplayAdapter bestAdapter;          // best scores of replays
    private ReplayAdapter archiveAdapter;       // archive of selected replays
    /**
     * Set when a drag starts from the archive list and reset on ACTION_DRAG_ENDED in the archive
     * drop listener. While it is true, addReplayToArchive moves the existing entry instead of
     * copying the file.
     */
    private boolean fromArchive = false;        // true if user dragged replay from archive (re-arrange)
	/**
	 * Guards the one-time decode in getThumbnail; onDestroy sets it back to false so the bitmaps
	 * are decoded again after they are recycled.
	 */
	private boolean bitmapsLoaded = false;
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.replay_chooser, container, false);
		
		// on alternate screens fix padding
		if ( Build.VERSION.SDK_INT > 13 && DeviceMode.isAlternate() ) {
			// 45dp is added to both sides, and 20 raw pixels more on the right. For example, with
			// zero base padding and 45dp converting to 90 px, left becomes 90 and right becomes
			// 110.
			int left = rootView.getPaddingLeft() + Def.dpToPx(rootView, 45);
			int top = rootView.getPaddingTop();
			int right = rootView.getPaddingRight() + 20 + Def.dpToPx(rootView, 45);
			int bottom = rootView.getPaddingBottom();
			// Padding is set on the inner layoutMain, while the top and bottom values are copied
			// unchanged from the root view.
			rootView.findViewById(R.id.layoutMain).setPadding(left, top, right, bottom);
		}
		
		// Start time for the duration log written just before the view is returned.
		long startsize = System.currentTimeMillis();

		final Settings2 settings = Settings2.getInstance();
		// The activity is handed to ReplayManager before any list is built.
		ReplayManager.setContext(getActivity());
		
		// recent previous replays
		previousAdapter = new ReplayAdapter(settings.replaysRecent);
        // The adapter wraps settings.replaysRecent itself, so any change to that list shows only
        // after notifyDataSetChanged, which refreshAdapters calls.
        HorizontalListView hlvReplayFolder = (HorizontalListView)rootView.findViewById(R.id.hlvReplayPreviousFlights);
        hlvReplayFolder.setItemAdapter(previousAdapter);
        hlvReplayFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The tapped ReplayInfo goes straight to the host activity, which loads it.
            	selectionListener.onReplaySelected((ReplayInfo)parent.getItemAtPosition(position));
            }         
        });
        hlvReplayFolder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Stored for the drop handlers and menu actions; the drag carries an empty clip,
				// so the delete, share and archive targets read this field instead.
				currentReplay = (ReplayInfo)parent.getItemAtPosition(position);
				Log.v("ReplayFragment", "rpf path: " + currentReplay.path);
				
				if ( settings.supportsDragAndDrop ) {
					ClipData data = ClipData.newPlainText("", "");
		            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
		            // The dragged row view is passed as local state, and the shadow is drawn from
		            // that row.
		            view.startDrag(data, shadowBuilder, view, 0);   
				} else {
					// Without drag support the long-pressed replay is archived at once, at the
					// head of the pending list.
					addReplayToArchive(0);
				}
            	// Shows the file menu, whose delete and share icons act as drop targets or,
            	// without drag support, as buttons.
            	rootView.findViewById(R.id.llReplayFileMenu).setVisibility(View.VISIBLE);
				
	            // Returning true consumes the long press, so the item click listener does not also
	            // fire.
	            return true;				
			}
		});
        
        // best replays
 		bestAdapter = new ReplayAdapter(settings.replaysSaved);
        HorizontalListView hlvReplayBestFolder = (HorizontalListView)rootView.findViewById(R.id.hlvReplayBestFlights);
        hlvReplayBestFolder.setItemAdapter(bestAdapter);
        hlvReplayBestFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	selectionListener.onReplaySelected((ReplayInfo)parent.getItemAtPosition(position));
            }         
        });
        hlvReplayBestFolder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	currentReplay = (ReplayInfo) parent.getItemAtPosition(position);
				Log.v("ReplayFragment", "rbf path: " + currentReplay.path);
            	
				if ( settings.supportsDragAndDrop ) {
					ClipData data = ClipData.newPlainText("", "");
		            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
		            view.startDrag(data, shadowBuilder, view, 0);   
				} else {            
					// Same as for recent replays: without drag support the replay goes to position
					// 0 of the archive.
					addReplayToArchive(0);
				}
				rootView.findViewById(R.id.llReplayFileMenu).setVisibility(View.VISIBLE);
				
	            return true;				
			}
		});
        
        // archived replays
 		archiveAdapter = new ReplayAdapter(settings.replaysPending);
        HorizontalListView hlvReplayPendingFolder = (HorizontalListView)rootView.findViewById(R.id.hlvReplayArchive);
        hlvReplayPendingFolder.setItemAdapter(archiveAdapter);
        hlvReplayPendingFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	selectionListener.onReplaySelected((ReplayInfo)parent.getItemAtPosition(position));
            }         
        });
        hlvReplayPendingFolder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	// The archive list has no else branch here, so without drag support a long press
            	// only opens the file menu.
            	currentReplay = (ReplayInfo) parent.getItemAtPosition(position);
				Log.v("ReplayFragment", "ra path: " + currentReplay.path);
            	
				if ( settings.supportsDragAndDrop ) {
					ClipData data = ClipData.newPlainText("", "");
		            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);            
		            view.startDrag(data, shadowBuilder, view, 0);
		            // Set after the drag starts; the archive drop then reorders the list rather
		            // than copying. The flag is cleared when the drag ends.
		            fromArchive = true;
				}
				
            	rootView.findViewById(R.id.llReplayFileMenu).setVisibility(View.VISIBLE);
	            return true;				
			}
		});
        
        // drag and drop
        if ( settings.supportsDragAndDrop ) {
        	rootView.findViewById(R.id.ivReplayDelete).setOnDragListener(new View.OnDragListener() {
        		// Both drawables and the menu view are looked up once, when the listener is
        		// created, and reused on every drag event.
        		Drawable hoverDrawable = getResources().getDrawable(R.drawable.imgbtn_shape_hover);
            	Drawable normalDrawable = getResources().getDrawable(R.drawable.imgbtn_shape);
            	View menuLayout = rootView.findViewById(R.id.llReplayFileMenu);
				public boolean onDrag(View v, DragEvent event) {
					int dragAction = event.getAction();
		            switch (dragAction) 
		            {
		            case DragEvent.ACTION_DRAG_ENTERED:
		            	// setBackground exists only from API 16 onward, so older devices get no
		            	// hover highlight.
		            	if ( Build.VERSION.SDK_INT > 15 ) {
		            		v.setBackground(hoverDrawable);
		            	}
		                return true;
		            case DragEvent.ACTION_DRAG_EXITED:
		            	if ( Build.VERSION.SDK_INT > 15 ) {
		            		v.setBackground(normalDrawable);
		            	}
		                return true;
		            case DragEvent.ACTION_DRAG_ENDED:   
		            	if ( Build.VERSION.SDK_INT > 15 ) {
		            		v.setBackground(normalDrawable);
		            	}
		            	// ACTION_DRAG_ENDED reaches each view that took part in the drag, so the
		            	// menu is hidden whether or not the drop landed here.
		            	menuLayout.setVisibility(View.GONE);
		                return true;
		            case DragEvent.ACTION_DROP:
		            	if ( Build.VERSION.SDK_INT > 15 ) {
		            		v.setBackground(normalDrawable);
		            	}
		            	// Deletes the replay long-pressed last, which is currentReplay.
		            	deleteCurrentReplay();
		            	menuLayout.setVisibility(View.GONE);
		            	return true;
		            }
					// Returning true for every other action, including ACTION_DRAG_STARTED, keeps
					// this view registered for the rest of the drag.
					return true;
				}
			});
        	
        	// Share target, with the same highlight and menu handling as the delete target.
        	rootView.findViewById(R.id.ivReplayShare).setOnDragListener(new View.OnDragListener() {
        		Drawable hoverDrawable = getResources().getDrawable(R.drawable.imgbtn_shape_hover);
            	Drawable normalDrawable = getResources().getDrawable(R.drawable.imgbtn_shape);
            	View menuLayout = rootView.findViewById(R.id.llReplayFileMenu);
				public boolean onDrag(View v, DragEvent event) {
					int dragAction = event.getAction();
		            switch (dragAction) 
		            {
		            case DragEvent.ACTION_DRAG_ENTERED:
		            	if ( Build.VERSION.SDK_INT > 15 ) {
		            		v.setBackground(hoverDrawable);
		            	}
		                return true;
		            case DragEvent.ACTION_DRAG_EXITED:
		            	if ( Build.VERSION.SDK_INT > 15 ) {
		            		v.setBackground(normalDrawable);
		            	}
		                return true;
		            case DragEvent.ACTION_DRAG_ENDED:   
		            	if ( Build.VERSION.SDK_INT > 15 ) {
		            		v.setBackground(normalDrawable);
		            	}
		            	menuLayout.setVisibility(View.GONE);
		                return true;
		            case DragEvent.ACTION_DROP:
		            	if ( Build.VERSION.SDK_INT > 15 ) {
		            		v.setBackground(normalDrawable);
		            	}
		            	// Opens the system share chooser for currentReplay's file.
		            	shareCurrentReplay();
		            	menuLayout.setVisibility(View.GONE);
		            	return true;
		            }
					return true;
				}
			});
        	
	        // The archive list itself is the drop target for adding replays and for reordering
	        // within the archive.
	        hlvReplayPendingFolder.setOnDragListener(new View.OnDragListener()
	        {	        	
	        	Drawable dropTargetDrawable = getResources().getDrawable(R.drawable.replay_shape_droptarget);
            	Drawable normalDrawable = getResources().getDrawable(R.drawable.replay_shape);
            	
				public boolean onDrag(View v, DragEvent event)
				{
		            int dragAction = event.getAction();
		            switch (dragAction) 
		            {
		            case DragEvent.ACTION_DRAG_ENTERED:
		            	if ( Build.VERSION.SDK_INT > 15 ) {
		            		v.setBackground(dropTargetDrawable);
		            	}
		                return true;
		            case DragEvent.ACTION_DRAG_EXITED:
		            	if ( Build.VERSION.SDK_INT > 15 ) {
		            		v.setBackground(normalDrawable);
		            	}
		                return true;
		            case DragEvent.ACTION_DRAG_ENDED:
		            	if ( Build.VERSION.SDK_INT > 15 ) {
		            		v.setBackground(normalDrawable);
		            	}
		            	// the next drag starts from any list again
		            	fromArchive = false;
		                // Returns true after resetting fromArchive, so a drag that ends outside
		                // the list also starts the next drag from a clean state.
		                return true;
		            case DragEvent.ACTION_DROP:
		            	HorizontalListView listView = (HorizontalListView) rootView.findViewById(R.id.hlvReplayArchive);
		            	// Finds the row under the drop point, using the event coordinates relative
		            	// to this view. It is null when the drop lands on empty space.
		            	View listElement = listView.getChildAtPoint((int)event.getX(), (int)event.getY());
		            	// Gives -1 when the drop misses every row, which appends a new replay to
		            	// the end.
		            	int index = findReplayIndex(listElement, settings.replaysPending);
		            	// Index 0 places the replay before the first row; a match further along
		            	// inserts it before that row.
		            	addReplayToArchive(index);
		                return true;
		            }
		            // Accepting every event, including ACTION_DRAG_STARTED, is needed for this
		            // list to receive the later drop.
		            return true;
				}
			});
        }
        
		// warn user that he needs to move items to archive
		if ( !settings.supportsDragAndDrop ) {
			((TextView)rootView.findViewById(R.id.tvReplayMoveToArchiveHint))
				.setText(getString(R.string.replay_move_to_archive_hint));
		} else {
			// otherwise hide close menu button
			rootView.findViewById(R.id.ivReplayMenuClose).setVisibility(View.GONE);
		}
        
		// debug statistics
		Log.v("ReplayFragment", "loading all replay infos took: " 
				+ (System.currentTimeMillis() - startsize) + " ms");
		
		// Drag listeners and hint text are all set before the view is returned.
		return rootView;
	}	
	
	/**
	 * Inserts currentReplay into the pending list at index, or appends it when index is negative.
	 * A new replay is first copied into the archive directory. A replay already pending is added
	 * again only while fromArchive is true, when it is moved. The index file is rewritten in every
	 * case, even when nothing changed.
	 */
	private void addReplayToArchive(int index) {
		Settings2 settings = Settings2.getInstance();
		
		// check if file is already in archive
		boolean exists = false;
		for ( ReplayInfo info : settings.replaysPending ) {
			// The loop does not stop at the first match; exists ends true if any pending entry
			// equals currentReplay.
			exists = info.equals(currentReplay) ? true : exists;
		}
		if ( !exists || fromArchive ) {
			ReplayInfo replay = currentReplay;
    		// The archive copy keeps the source file name, so only the directory part of the path
    		// changes.
    		File source = new File(replay.path);
    		
    		// if not already in archive, copy and register it now
        	try {
				if ( !fromArchive ) {
					// The copy comes first; if it throws, nothing is added to the list and a toast
					// names the file.
					StorageHelper.copyFile(currentReplay.path, Def.archiveDir + "/" + source.getName());
					// The clone keeps the recent or best entry on its original path when the
					// archive entry's path is changed below.
					replay = currentReplay.clone();
				}
				// When moving, this reassigns the same archive path to the existing entry.
				replay.path = Def.archiveDir + "/" + source.getName();
				
				if ( index < 0 && !exists ) {
					// at last position
					settings.replaysPending.add(replay);
				} else if ( index >= 0 ) {
					// in between other elements
					settings.replaysPending.add(index, replay);

					// if re-arranging, delete from previous position
					if ( fromArchive ) {
						// After the insert the list holds the moved item twice; the first other
						// equal entry is removed. Example: with [A,B,C], dropping A on C (index 2)
						// gives [A,B,A,C], then index 0 is removed, leaving [B,A,C]. A negative
						// index while moving inserts nothing, so the order stays the same.
						for ( int i = 0; i < settings.replaysPending.size(); i++ ) {
							if ( i != index && settings.replaysPending.get(i).equals(replay) ) {
								settings.replaysPending.remove(i);
								break;
							}
						}
					}
				}
									
				// Refreshes all lists and the hint after the pending list has changed.
				refreshAdapters();
			} catch (IOException e) {
				// The message is formatted with the file name, not the full path.
				Toast.makeText(getActivity(), String.format(getString(R.string.replay_could_not_copy), source.getName()), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
    	}
		
		// save currently pending replays
		saveArchiveIndex();
	}
	
	/**
	 * Maps a dropped-on row back to its position in replays by comparing the texts shown in the
	 * row with each entry, in the same form getView writes them. Returns the first match, or -1
	 * for a null row or no match.
	 */
	private int findReplayIndex(View listElement, ArrayList<ReplayInfo> replays) {
		if ( listElement != null ) {
			String date = ((TextView)listElement.findViewById(R.id.tvReplayDate)).getText().toString();
			String time = ((TextView)listElement.findViewById(R.id.tvReplayTime)).getText().toString();
			String area = ((TextView)listElement.findViewById(R.id.tvReplayArea)).getText().toString();
			String approach = ((TextView)listElement.findViewById(R.id.tvReplayApproach)).getText().toString();
			// Rows with a non-numeric score, which show a landing type or the no-score text, keep
			// -1 here and match only entries whose score is -1.
			int score = -1;		
			try	{
				// A row whose score text is not a number leaves score at -1 instead of throwing.
				score = Integer.parseInt(((TextView)listElement.findViewById(R.id.tvReplayScore)).getText().toString());
			} catch (NumberFormatException e) { /* ignore */ }

			Log.v("ReplayFragment", String.format("date %s, time %s, area %s, approach %s, score %d", date, time, area, approach, score));
			
			for ( int i = 0; i < replays.size(); i++ ) 
			{
				ReplayInfo info = replays.get(i);
				Log.v("ReplayFragment", String.format("[%d] date %s, time %s, area %s, approach %s, score %d", i, info.date, info.time, info.area == Def.Area.KSC ? info.kscRunway.name() : info.edwRunway.name(), info.approach.name(), info.score));
				// The area text is compared with the runway name of the entry's area, and the
				// approach ignores case because getView shows it in lower case.
				if ( date.equals(info.date)
						&& time.equals(info.time)
						&& area.equalsIgnoreCase(info.area == Def.Area.KSC ? info.kscRunway.name() : info.edwRunway.name())
						&& approach.equalsIgnoreCase(info.approach.name())
						&& score == info.score ) {
					Log.v("ReplayFragment", "match " + i  + ", currentReplay: " + currentReplay);
					return i;
				}
			}
		}
		// Reached for a null row or when no entry matches.
		return -1;
	}
	
	private void deleteCurrentReplay() {
		// The file is deleted first and the result is not checked; the list entry is removed
		// either way.
		new File(currentReplay.path).delete();
		Log.v("ReplayFragment", "delete " + currentReplay);
		// The list is chosen by which directory name the path contains, checked in the order
		// recent, best, archive. A path matching none of them stays listed.
		if ( currentReplay.path.contains(Def.previousDir) ) {
    		Settings2.getInstance().replaysRecent.remove(currentReplay);
    	}                    	
    	else if ( currentReplay.path.contains(Def.bestDir) ) {
    		Settings2.getInstance().replaysSaved.remove(currentReplay);
    	}
		else if ( currentReplay.path.contains(Def.archiveDir) ) {
			Settings2.getInstance().replaysPending.remove(currentReplay);
		}
    	refreshAdapters();
    	// The index file is rewritten even when the deleted replay was not in the archive.
    	saveArchiveIndex();
	}
	
	/**
	 * Sends currentReplay's file through an ACTION_SEND chooser.
	 */
	private void shareCurrentReplay() {
		String path = currentReplay.path;
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// A generic binary type, so any app that accepts arbitrary files can be chosen.
		shareIntent.setType("application/octet-stream");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "F-Sim Space Shuttle");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "F-Sim Space Shuttle Replay");			                     
		// The stream is given as a file URI built directly from the replay path.
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		startActivity(Intent.createChooser(shareIntent, "Choose File"));				
	}
	
	/**
	 * Writes the archive index as an int count followed by one int per pending replay, its
	 * hashCode, in list order. DataOutputStream writes these as big-endian values, and the file is
	 * overwritten on every call.
	 */
	private static void saveArchiveIndex() {
		Settings2 settings = Settings2.getInstance();
		DataOutputStream buf;
		try {
			buf = new DataOutputStream(
					new FileOutputStream(Def.replaysDir + "/archive.data"));
			// The count comes first, so a reader knows how many hash codes follow.
			buf.writeInt(settings.replaysPending.size());
			for ( int i = 0; i < settings.replaysPending.size(); i++ ) {
				// Only hash codes are stored, not paths, so reading the index back depends on
				// ReplayInfo.hashCode giving the same value for the same replay.
				buf.writeInt(settings.replaysPending.get(i).hashCode());
				Log.v("ReplayFragment", "write hash code: " + settings.replaysPending.get(i).hashCode()
						+ " for score: " + settings.replaysPending.get(i).score);
			}
			// Reached only when all writes succeed; an IOException skips it and is only printed.
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
		
	/**
	 * Checks the listener contract as soon as the fragment is attached, so an unsuitable host
	 * fails at once.
	 */
	@Override
	public final void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
		// Make sure activity containing fragment implements OnReplaySelectedListener
		if ( !(activity instanceof ReplaySelectedListener) ) {
			// Names the activity in the message, which makes the failing host easy to identify.
			throw new ClassCastException(activity.toString() 
					+ " must implemenet ReplayFragment.OnReplaySelectedListener");
		}
		// Cached here and used by each tap handler and by the file chooser result.
		this.selectionListener = (ReplaySelectedListener) activity; 
	}
	
	@Override
	public final void onDetach() {
		super.onDetach();
		// Cleared so the detached activity is no longer referenced.
		selectionListener = null;
	}
	
	/**
	 * On the first call, decodes all eight thumbnails with shared options, then returns the cached
	 * bitmap that matches resId. An unknown id returns null.
	 */
	public final Bitmap getThumbnail(int resId) {
		if ( !bitmapsLoaded ) 
		{
			BitmapFactory.Options dfactory = new BitmapFactory.Options();
			// These options are shared by all eight decodes; inTempStorage gives them a 32 KiB
			// scratch buffer.
			dfactory.inDither = false;
			dfactory.inPurgeable = true;
			dfactory.inInputShareable = true;
			dfactory.inTempStorage = new byte[32 * 1024];
			
			// downsample thumbnail images on screens with lower density
			Log.v("ReplayFragment", "xdpi: " + FsimApp.displayMetrics.xdpi + ", ydpi: " + FsimApp.displayMetrics.ydpi);
			// Both densities must be below 300 for this to apply. For example, 240 by 240 dpi
			// decodes at half width and half height, a quarter of the pixels, while 320 by 240
			// keeps full size.
			if ( FsimApp.displayMetrics.xdpi < 300 && FsimApp.displayMetrics.ydpi < 300 ) {
				dfactory.inSampleSize = 2;
			}

			// Each decode can return null, which getView then passes to its image view.
			kscDayClearThumb = BitmapFactory.decodeResource(getResources(), R.drawable.replay_kdc, dfactory);
			kscDayOvercastThumb = BitmapFactory.decodeResource(getResources(), R.drawable.replay_kdo, dfactory);
			kscNightClearThumb = BitmapFactory.decodeResource(getResources(), R.drawable.replay_knc, dfactory);
			kscNightOvercastThumb = BitmapFactory.decodeResource(getResources(), R.drawable.replay_kno, dfactory);
			edwDayClearThumb = BitmapFactory.decodeResource(getResources(), R.drawable.replay_edc, dfactory);
			edwDayOvercastThumb = BitmapFactory.decodeResource(getResources(), R.drawable.replay_edo, dfactory);
			edwNightClearThumb = BitmapFactory.decodeResource(getResources(), R.drawable.replay_enc, dfactory);
			edwNightOvercastThumb = BitmapFactory.decodeResource(getResources(), R.drawable.replay_eno, dfactory);
			
			// Set only after all eight decodes; an OutOfMemoryError thrown part way leaves the
			// flag false, so the next call decodes again.
			bitmapsLoaded = true;
		}
		
		// Maps each resource id to its cached bitmap.
		switch ( resId ) {
			case R.drawable.replay_kdc: return kscDayClearThumb;
			case R.drawable.replay_kdo: return kscDayOvercastThumb;
			case R.drawable.replay_knc: return kscNightClearThumb;
			case R.drawable.replay_kno: return kscNightOvercastThumb;
			case R.drawable.replay_edc: return edwDayClearThumb;
			case R.drawable.replay_edo: return edwDayOvercastThumb;
			case R.drawable.replay_enc: return edwNightClearThumb;
			case R.drawable.replay_eno: return edwNightOvercastThumb;
			default: return null; 
		}
	}
	
	/**
	 * Recycles all eight thumbnails and clears the flag so any later getThumbnail call decodes
	 * them again.
	 */
	@Override
	public final void onDestroy() {
		Log.v("ReplayFragment", "replay fragment onDestroy...");
		
		// Reset first, so no later call returns a recycled bitmap.
		bitmapsLoaded = false;
		
		if ( kscDayClearThumb != null ) {
			// Recycled and then nulled, so each bitmap is freed only once.
			kscDayClearThumb.recycle();
			kscDayClearThumb = null;
		}

		if ( kscDayOvercastThumb != null ) {
			kscDayOvercastThumb.recycle();
			kscDayOvercastThumb = null;
		}

		if ( kscNightClearThumb != null ) {
			kscNightClearThumb.recycle();
			kscNightClearThumb = null;
		}

		if ( kscNightOvercastThumb != null ) {
			kscNightOvercastThumb.recycle();
			kscNightOvercastThumb = null;
		}

		if ( edwDayClearThumb != null ) {
			edwDayClearThumb.recycle();
			edwDayClearThumb = null;
		}

		if ( edwDayOvercastThumb != null ) {
			edwDayOvercastThumb.recycle();
			edwDayOvercastThumb = null;
		}

		if ( edwNightClearThumb != null ) {
			edwNightClearThumb.recycle();
			edwNightClearThumb = null;
		}

		if ( edwNightOvercastThumb != null ) {
			edwNightOvercastThumb.recycle();
			edwNightOvercastThumb = null;
		}
	
		super.onDestroy();
	}
	
	/**
	 * Raw ArrayAdapter over the same list object that Settings2 holds. Changes to that list show
	 * in the view after notifyDataSetChanged.
	 */
	private final class ReplayAdapter extends ArrayAdapter {
	    private ArrayList<ReplayInfo> items;
	    
	    @Override
	    public Object getItem(int i) {
	        // Reads from items, which is the list passed to the constructor.
	        return items.get(i);
	    }
	    
	    public ReplayAdapter(ArrayList<ReplayInfo> list) {
	        // Rows are inflated with the application context taken from the activity, so the
	        // fragment must be attached when an adapter is created.
	        super(getActivity().getApplicationContext(), R.layout.replay_item, list);
	        this.items = list;
	    }

	    /**
	     * The count follows the shared list directly.
	     */
	    public int getCount() {
	        return items.size();
	    }

	    /**
	     * The id is simply the row position.
	     */
	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Fills one replay row, reusing convertView when given, and picks the thumbnail matching
	     * the replay's area, time of day and clouds.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        
	        // Inflates a new row only when there is no recycled view to reuse.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.replay_item, parent, false);
	        }

	        // Position indexes the shared list, so it must be below items.size().
	        ReplayInfo info = items.get(position);
	        TextView    tvDate        = (TextView)    v.findViewById(R.id.tvReplayDate);
	        TextView    tvTime        = (TextView)    v.findViewById(R.id.tvReplayTime);
	        TextView    tvArea        = (TextView)    v.findViewById(R.id.tvReplayArea);
	        TextView    tvApproach    = (TextView)    v.findViewById(R.id.tvReplayApproach);
	        TextView    tvScore       = (TextView)    v.findViewById(R.id.tvReplayScore);
	        ImageView   ivReplayThumb = (ImageView)   v.findViewById(R.id.ivReplayThumb);
			TextView    tvLandingStars = (TextView)   v.findViewById(R.id.tvLandingStars);
	        
	        tvDate.setText(info.date);
	        tvTime.setText(info.time);
	        // Shows the runway name of whichever area the replay uses, which findReplayIndex later
	        // compares against.
	        tvArea.setText(info.area == Def.Area.KSC ? info.kscRunway.name() : info.edwRunway.name());
	        // Lower-cased here, which is why findReplayIndex compares the approach ignoring case.
	        tvApproach.setText(info.approach.name().toLowerCase());
	        // A positive score is shown as a number; otherwise the lower-cased landing type is
	        // shown, or the no-score string when the type is null. For example, score 0 with no
	        // landing type shows the no-score string.
	        tvScore.setText(info.score > 0 
					? Integer.toString(info.score) 
					: (info.landingType == null 
								? getString(R.string.replay_no_score)
								: info.landingType.name().toLowerCase()
					   )
			);
			
	        // SAFE, GOOD and PERFECT each map to a fixed three-character string; any other type,
	        // or a null type, gives an empty string.
	        String stars = "";
			if ( info.landingType != null ) {
				switch ( info.landingType ) 
				{
					case SAFE:    stars = "\u2605\u2606\u2606"; break;
					case GOOD:    stars = "\u2605\u2605\u2606"; break;		
					case PERFECT: stars = "\u2605\u2605\u2605"; break;
					default:      stars = ""; break;
				}
			}
			tvLandingStars.setText(stars);
			
			// thumbnails
			try {			
				// Only the eight listed combinations set an image; any other combination leaves
				// whatever image the recycled row already shows.
				if ( info.area == Def.Area.KSC
						&& info.timeOfDay == Def.TimeOfDay.DAY
						&& info.clouds == Def.Clouds.CLEAR )
				{
					ivReplayThumb.setImageBitmap(getThumbnail(R.drawable.replay_kdc));
				} else
				if ( info.area == Def.Area.KSC
						&& info.timeOfDay == Def.TimeOfDay.DAY
						&& info.clouds == Def.Clouds.OVERCAST )
				{
					ivReplayThumb.setImageBitmap(getThumbnail(R.drawable.replay_kdo));
				} else
				if ( info.area == Def.Area.KSC
						&& info.timeOfDay == Def.TimeOfDay.NIGHT
						&& info.clouds == Def.Clouds.CLEAR )
				{
					ivReplayThumb.setImageBitmap(getThumbnail(R.drawable.replay_knc));
				} else
				if ( info.area == Def.Area.KSC
						&& info.timeOfDay == Def.TimeOfDay.NIGHT
						&& info.clouds == Def.Clouds.OVERCAST )
				{
					ivReplayThumb.setImageBitmap(getThumbnail(R.drawable.replay_kno));
				} else
				if ( info.area == Def.Area.EDW
						&& info.timeOfDay == Def.TimeOfDay.DAY
						&& info.clouds == Def.Clouds.CLEAR )
				{
					ivReplayThumb.setImageBitmap(getThumbnail(R.drawable.replay_edc));
				} else
				if ( info.area == Def.Area.EDW
						&& info.timeOfDay == Def.TimeOfDay.DAY
						&& info.clouds == Def.Clouds.OVERCAST )
				{
					ivReplayThumb.setImageBitmap(getThumbnail(R.drawable.replay_edo));
				} else
				if ( info.area == Def.Area.EDW
						&& info.timeOfDay == Def.TimeOfDay.NIGHT
						&& info.clouds == Def.Clouds.CLEAR )
				{
					ivReplayThumb.setImageBitmap(getThumbnail(R.drawable.replay_enc));
				} else
				if ( info.area == Def.Area.EDW
						&& info.timeOfDay == Def.TimeOfDay.NIGHT
						&& info.clouds == Def.Clouds.OVERCAST )
				{
					ivReplayThumb.setImageBitmap(getThumbnail(R.drawable.replay_eno));
				}
			} 
			catch ( OutOfMemoryError e ) {
				// An out-of-memory decode is printed and the row is still returned, without a new
				// thumbnail.
				e.printStackTrace();
			}
	        
	        // The row is returned whether or not a thumbnail was set.
	        return v;
	    }
	}	
		
	// refresh adapters
	public final void refreshAdapters() {
		// Trims the recent and best lists to their limits, deleting the files of dropped entries,
		// notifies all three adapters and shows the archive hint only when the archive is empty.
		// It calls getActivity, so the fragment must be attached.
		Log.v("ReplayFragment", "updating adapters ...");		
		Settings2 settings = Settings2.getInstance();
		
		// truncate
		while ( settings.replaysRecent.size() > settings.replaysRecentLimit ) {
			// Removes entries from the end. With a limit of 5 and 7 entries, the last two are
			// removed and their files deleted.
			ReplayInfo info = settings.replaysRecent.remove(settings.replaysRecent.size() - 1);
			boolean deleted = new File(info.path).delete();
			previousAdapter.notifyDataSetChanged();
			Log.v("ReplayFragment", "file deleted: " + info.path + " - " + deleted);
		}
		// Notifies the recent adapter once more, even when nothing was trimmed, to pick up other
		// changes to the list.
		previousAdapter.notifyDataSetChanged();
		
		// truncate
		while ( settings.replaysSaved.size() > settings.replaysSavedLimit ) {
			// The best list is trimmed the same way, from the end.
			ReplayInfo info = settings.replaysSaved.remove(settings.replaysSaved.size() - 1);
			boolean deleted = new File(info.path).delete();
			previousAdapter.notifyDataSetChanged();
			Log.v("ReplayFragment", "file deleted: " + info.path + " - " + deleted);
		}
		// Notifies the best adapter after the trim.
		bestAdapter.notifyDataSetChanged();
		
		// refresh pending replays
		archiveAdapter.notifyDataSetChanged();
		// The hint is looked up through the activity, so it must be in the activity's current view
		// hierarchy.
		if ( settings.replaysPending.size() > 0 ) {
			getActivity().findViewById(R.id.tvReplayMoveToArchiveHint).setVisibility(View.GONE);
		} else {
			getActivity().findViewById(R.id.tvReplayMoveToArchiveHint).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns true when the back press was used here: first by hiding an open file chooser,
	 * otherwise by closing a visible file menu. Returns false so the host can handle the press
	 * itself.
	 */
	public final boolean handleBackPressed() {
		if ( fileChooser != null && fileChooser.isVisible() ) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.hide(fileChooser);
            transaction.commit();
            // Hides the chooser's layout as well as the fragment itself.
            getActivity().findViewById(R.id.llFileChooser).setVisibility(View.GONE);
			return true;
		}
		else if ( getActivity().findViewById(R.id.llReplayFileMenu).getVisibility() == View.VISIBLE ) {
			// Closes the file menu that a long press opened.
			getActivity().findViewById(R.id.llReplayFileMenu).setVisibility(View.GONE);
			return true;
		} else {
			return false;
		}
	}
    
	/**
	 * Acts only without drag support; with drag the menu icons are drop targets and closed by the
	 * drag listeners.
	 */
	public void onFileMenuClick(View v) {
		if ( !Settings2.getInstance().supportsDragAndDrop ) {
			handleBackPressed();
		}
	}
	
	/**
	 * Deletes currentReplay and then closes the menu through the back handling, without drag
	 * support only.
	 */
	public void onFileMenuDelete(View v) {
		if ( !Settings2.getInstance().supportsDragAndDrop ) {
			deleteCurrentReplay();
			handleBackPressed();
		}
	}
	
	/**
	 * Shares currentReplay and then closes the menu through the back handling, without drag
	 * support only.
	 */
	public void onFileMenuShare(View v) {
		if ( !Settings2.getInstance().supportsDragAndDrop ) {
			shareCurrentReplay();
			handleBackPressed();
		}	
	}
	
	/**
	 * On the first call, builds a black full-screen container, adds a FileChooserFragment into it
	 * and lays it over the activity content. Later calls show the existing chooser.
	 */
	public void onReplayFileOpen(View v) {
		// Both objects are set together below, so this check picks the reuse path after the first
		// call.
		if ( fileChooser != null && fileChooserContainer != null ) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.show(fileChooser);
            transaction.commit();
		} else {
			// The container starts hidden.
			fileChooserContainer = new RelativeLayout(getActivity());
			fileChooserContainer.setVisibility(View.GONE); 
			fileChooserContainer.setBackgroundColor(0xff000000);
			// The container needs an id so the transaction below can place the fragment into it.
			fileChooserContainer.setId(15265);
					
	        // select .fsr file
			fileChooser = FileChooserFragment.newInstance(new String[]{".fsr"}, true, false);
	        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	        // commit only schedules the transaction, so the container added just below is in the
	        // view hierarchy by the time the fragment is placed.
	        transaction.add(fileChooserContainer.getId(), fileChooser);
	        transaction.commit();
          
	        // Added on top of the activity's existing content, filling the whole screen.
	        getActivity().addContentView(fileChooserContainer, new ViewGroup.LayoutParams(
	        		ViewGroup.LayoutParams.MATCH_PARENT, 
	        		ViewGroup.LayoutParams.MATCH_PARENT));
	        
	        // set listener with reference to return result to replay fragment
	        fileChooser.setListener(new FileChooserFragment.FileChooserListener() {	        	
				@Override
				public void onFileSelected(String path) {
					Log.v("ReplayFragment", "Open File: " + path);
					try {
						ReplayInfo info = ReplayManager.readReplayInfo(path);
						if ( info != null ) {
							// The path is set on the info here before it goes to the host.
							info.path = path;
							selectionListener.onReplaySelected(info);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
	        });

		}
	}

	/**
	 * Required by FileChooserListener; it only logs, since the chooser reports through the
	 * listener set in onReplayFileOpen.
	 */
	@Override
	public final void onFileSelected(String path) {
		Log.v("ReplayFragment", "File Selected [ReplayFragment]: " + path);		
	}	
}
