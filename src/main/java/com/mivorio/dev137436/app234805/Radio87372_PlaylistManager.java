package com.mivorio.dev137436.app234805;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service for managing tasks for loading, saving and expanding
// playlists.  All such tasks must be invoked through Intents.
// Because IntentServices run in a separate thread, the tasks are
// performed asynchronously.  Broadcast intents are sent when each
// task completes.
//
// The loaded playlist is static data in this class, that way it can be
// communicated to activities along with the broadcast notifications.
public class Radio87372_PlaylistManager extends IntentService
{
   // define action strings for the intents - load, expand and save
   private static final String ACTION_PREFIX = "com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.";
   /**
    * The cancel action is intercepted in onStartCommand() on the main thread, so it can reach a
    * task already running on the worker thread.
    */
   private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
   
   /**
    * Extra keys are shared by request intents and result broadcasts; receivers read EXTRA_STATUS,
    * EXTRA_FILENAME and EXTRA_PLAYLIST_ID from the broadcasts.
    */
   private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app234805.PlaylistManager.";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
   private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
   
   /**
    * The preferences file holds one key whose value must be a PlaylistStatus constant name,
    * because readStatus() parses it with valueOf().
    */
   private static final String PLAYLIST_STATUS_PREFIX = "com.mivorio.dev137436.app234805.Radio87372.PlaylistManager";
   private static final String PLAYLIST_STATUS_KEY = "STATUS";
   
   private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.broadcast.";
   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
   
   // The only loaded playlist
   private static Playlist loadedPlaylist = null;
   
   // Currently invoked status for playlist manager functions.
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Only onStartCommand() sets this, and nothing clears it, so once true it stays true for this
    * service instance.
    */
   private volatile boolean cancelled;
   
   // Local broadcaster used to report the results of each task
   private LocalBroadcastManager broadcaster;
   
   // Instance variables for accessing the playlist manager's functions
   // across different execution threads
   private volatile Playlist.PlaylistStorage storage;
   /**
    * Written on the worker thread and read on the main thread in onStartCommand() and onDestroy(),
    * hence volatile.
    */
   private volatile Playlist.Builder expander;
   
   public Radio87372_PlaylistManager()
   {
      // Names the worker thread that runs onHandleIntent().
      super("Radio87372_PlaylistManager");
   }
   
   // Creates the intent that asks this service to load a saved playlist.
   static Intent createLoadIntent(Context context, String fileName)
   {
      // An explicit intent aimed at this service, so no intent filter is needed.
      Intent createdIntent = new Intent(ACTION_LOAD, null, context, Radio87372_PlaylistManager.class);
      // Filename of the saved playlist
      createdIntent.putExtra(EXTRA_FILENAME, fileName);
      // Maximum age of playlist in ms - 0 means no limit on age of loaded playlist.
      createdIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return createdIntent;
   }
   
   // Return the defined action prefix
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Instantiate the broadcaster used to report results
      broadcaster = LocalBroadcastManager.getInstance(this);
   }
 
   /**
    * While SAVING, the storage is left alone so a save in progress is not marked cancelled; the
    * expander is always stopped.
    */
   @Override
   public void onDestroy()
   {
      // Signal to storage or expander that they should stop working
      if(status != PlaylistStatus.SAVING)
         if((storage != null) && (storage.isLoading() || storage.isSaving()))
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
      if((expander != null) && (expander.isRunning() || expander.isPending()))
         expander.cancel();
      // Now can call superclass onDestroy()
      super.onDestroy();
   }

   /**
    * Called from the worker thread to process the load, expand and save
    * commands; the results are reported through broadcast intents.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      // A null intent is ignored.
      if((intent != null))
      {
         final String action = intent.getAction();
         if(ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default value for max age is 1 day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // This local shadows the static field, which is only replaced after a successful,
            // uncancelled load.
            Playlist loadedPlaylist;
            // A null or empty filename gives ERROR_LOADING, and the error broadcast then has no
            // filename extra.
            if((filename == null) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
               // Cancellation is checked after loading returns, so a cancel that arrives during
               // the load wins even if a playlist was read.
               if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  // The status sent here says why: STALE, NOT_FOUND, ERROR_LOADING, or still
                  // LOADING if the loader reported an error without throwing.
                  if(loadedPlaylist == null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
                  else
                  {
                     if(loadedPlaylist != null)
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers calling
                        // getLoadedPlaylist() see the new playlist.
                        Radio87372_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                     }
                  }
               }
            }
         }
         else if(ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already loaded or set through setLoadedPlaylist().
            Playlist playlistToExpand = loadedPlaylist;
            if(playlistToExpand == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else
            {
               String playlistId = playlistToExpand.id;
               int filesId, titlesId, descriptionsId, trackTypesId;
               // All four array resource ids must be supplied; the default 0 is not a valid
               // resource id, so getStringArray() would throw.
               filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs the flag and a non-empty filename; a null filename passes this
               // check, but savePlaylist() then reports ERROR_SAVING.
               boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist expandedPlaylist = null;
               // Skip expanding if a cancel request was received
               if(cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistToExpand.id);
               }
               else
               {
                  Resources resources = null;
                  if(playlistToExpand != null)
                     if((resources = getResources()) != null)
                     {
                        // Stored in the field so onStartCommand() and onDestroy() can cancel it.
                        expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.title);
                        if(expander != null)
                        {
                           String[] urlStrings = resources.getStringArray(filesId);
                           String[] titles = resources.getStringArray(titlesId);
                           String[] descriptions = resources.getStringArray(descriptionsId);
                           String[] trackTypes = resources.getStringArray(trackTypesId);
                           // Copy playlist information from the loaded playlist before expanding
                           expander.artist = playlistToExpand.artist;
                           expander.artworkUrl = playlistToExpand.artworkUrl;
                           expander.album = playlistToExpand.album;
                           expander.genre = playlistToExpand.genre;
                           expandedPlaylist = expander.addTracks(urlStrings, titles, descriptions, trackTypes).build();
                        }
                     }
               }
               // Report cancellation if the expander was cancelled
               if((expander != null) && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else
               {
                  if(expandedPlaylist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService receives the expanded playlist, before the static field is
                     // replaced below.
                     AudioService.onPlaylistExpanded(expandedPlaylist);
                     if(expandedPlaylist != null)
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio87372_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                     }
                     // The save runs after the EXPANDED broadcast and reports its own SAVED or
                     // ERROR broadcast.
                     if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            }
         }
         else if(ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is static right now; if there is none, the result is
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
         }
         else if(ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand()
         }
      }
   }
   
   /**
    * Runs on the main thread before the intent is queued, so a cancel reaches work already in
    * progress; stopSelf() also leads to onDestroy(), which cancels again.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Intercept the cancel command so that custom code can be used to stop the operation
      if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         // Now tell storage or expander to stop
         if(storage != null)
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
         if(expander != null)
            expander.cancel();
         stopSelf();
      }

      // The cancel intent is still queued, and onHandleIntent() ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

   // Loads a previously saved playlist.
   // maxAgeMillisecs gives the maximum age of the playlist to be loaded (ms)
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist loadedPlaylist = null;
      // Assigned to the field so a cancel can mark it CANCELLED while load() runs.
      if((storage = new Playlist.PlaylistStorage()) != null)
      {
         try
         {
            // The time is taken before loading, so the age is measured from when the request
            // started.
            long timeNow = System.currentTimeMillis();

            storage.load(this, filename);

            if(!storage.isCancelled() && !storage.hasFailed())
            {
               // Example: a playlist saved 2 hours earlier has age 7,200,000 ms, which is within
               // the 86,400,000 ms default. A timestamp in the future gives a negative age, which
               // counts as stale unless maxAgeMillisecs <= 0.
               long playlistAge = timeNow - storage.timestamp;
               if((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs)))
               {
                  loadedPlaylist = storage.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // If the loader is cancelled or reports an error, null is returned and the
                  // status stays LOADING.
                  AudioService.onPlaylistLoaded(loadedPlaylist);
               }
               else
                  setStatus(PlaylistStatus.STALE);
            }
         }
         catch(FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return loadedPlaylist;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      if((playlist != null) && (filename != null) && !("".equals(filename)))
      {
         setStatus(PlaylistStatus.SAVING);
         // Stored in the field; onDestroy() skips cancelling it while the status is SAVING.
         storage = new Playlist.PlaylistStorage(playlist);
         if(storage == null)
            return;
         try
         {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            
            broadcaster.sendBroadcast(broadcastIntent);
            return;
         }
         catch(IOException e)
         {
            e.printStackTrace();
         }
      }
      // Reached on a null playlist, a null or empty filename, or an IOException.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   // Update state of ongoing status for playlist manager actions
   // and persist value to shared preferences
   private void setStatus(PlaylistStatus newStatus)
   {
      // Set instance variable
      status = newStatus;
      // Persist value to shared preferences
      // so that it is available beyond the lifetime of this IntentService
      SharedPreferences playlistManagerSettings = getSharedPreferences(PLAYLIST_STATUS_PREFIX, MODE_PRIVATE);
      if(playlistManagerSettings != null)
      {
         SharedPreferences.Editor playlistManagerEditor = playlistManagerSettings.edit();
         if(playlistManagerEditor != null)
         {
            playlistManagerEditor.putString(PLAYLIST_STATUS_KEY, newStatus.name());
            // commit() writes synchronously, so once this returns other components reading the
            // status see the new value.
            playlistManagerEditor.commit();
         }
      }
   }
   
   // Broadcasts an error carrying the current status
   private void broadcastError(String fileName, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // This sends the status current at call time, so callers must set the error status before
      // calling.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if(fileName != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
      if(playlistId != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcaster.sendBroadcast(broadcastIntent);
   }

   // Methods to read playlist manager status
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      // UNKNOWN is returned when no status has ever been stored.
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences playlistManagerSettings = context.getSharedPreferences(PLAYLIST_STATUS_PREFIX, MODE_PRIVATE);
      if((playlistManagerSettings != null) && playlistManagerSettings.contains(PLAYLIST_STATUS_KEY))
      {
         String playlistStatusString = playlistManagerSettings.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
         playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
      }
      return playlistStatus;
   }
   
   // Static method to return reference to loaded playlist
   static Playlist getLoadedPlaylist()
   {
      // A static field shared by every component in the process; unlike the status, it does not
      // survive the process.
      return loadedPlaylist;
   }
   
   // Static method to set the loaded playlist
   static void setLoadedPlaylist(Playlist givenPlaylist)
   {
      loadedPlaylist = givenPlaylist;
   }
   
   // Convenience methods - these return true/false depending
   // on the current PlaylistStatus.
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      // These read the persisted status, not an instance field, so no service instance is needed.
      PlaylistStatus playlistStatus = readStatus(context);
      return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus playlistStatus = readStatus(context);
      return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
   }
}
