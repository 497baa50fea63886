package uk.co.norritec.midinotation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick a file to load (mode 0) or a directory plus file name to save (mode 1). The
 * chosen path comes back as the "path" extra of a RESULT_OK intent, with "currentMode" echoed so
 * the caller can tell load from save.
 */
public class FileBrowser extends Activity implements AdapterView.OnItemClickListener {
	
	private static final String PREFS_NAME = "norriTec-MidiNotation-PrefsFile";
	
	//0 = load mode, 1 = save mode
	private int currentMode = 0;
	
	private List<String> directoryEntries = new ArrayList<String>();
	private File currentDirectory = new File("/");

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//create layout manager and add a header label
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        tvCurrentDir = new TextView(this);
        layout.addView(tvCurrentDir);
        
        
        //get info from intent, and set title
        Bundle extras = getIntent().getExtras();
        // Only 0 and 1 are handled. Any other mode gets no title, no name box and no first browse,
        // so the list stays empty.
        currentMode = extras.getInt("currentMode");
        
        if (currentMode == 0) {
        	setTitle("Load file...");
        	
        } else if (currentMode == 1) {
        	//add button and set its function
        	btnSave = new Button(this);
        	btnSave.setText("Save");
        	btnSave.setOnClickListener(btnSaveClickListener);
        	
        	//add textbox to enter file name into
        	etxFileName = new EditText(this);
        
        	//set title
        	setTitle("Save file...");
        	
        	layout.addView(etxFileName);
        	layout.addView(btnSave);
        	
        	tvSaveWarning = new TextView(this);
        	tvSaveWarning.setText("Warning - Overwriting files is not recommended as due to the incomplete and " +
        			"buggy nature of this release, the saved file may be very different to the original...");
        	tvSaveWarning.setTextColor(Color.RED);
        	tvSaveWarning.setSingleLine(false);
        	layout.addView(tvSaveWarning);
        
        }                
        lvFiles = new ListView(this);
        lvFiles.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lvFiles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvFiles.setOnItemClickListener(this);
        layout.addView(lvFiles);
        setContentView(layout);
        	
        // These preferences remember the last load directory, save directory and save file name
        // between runs. Each defaults to "/" or an empty name.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (currentMode == 0) {
        	browseTo(new File(settings.getString("loadPath", "/")));
        } else if (currentMode == 1) {
        	etxFileName.setText(settings.getString("saveFileName", ""));
        	browseTo(new File(settings.getString("savePath", "/")));
        }
	}
	
	/* Objects used */
    private TextView tvCurrentDir;
    private TextView tvSaveWarning;
    private EditText etxFileName;
    private Button btnSave;
    private ListView lvFiles;
	
	//define listener for save button
	private Button.OnClickListener btnSaveClickListener = new Button.OnClickListener() {
		// The name is checked after setFileSuffix has run, so it normally ends in ".mid", and
		// an empty name is just ".mid". Rejecting "/" keeps the saved file inside currentDirectory.
		public void onClick(View v) {
			//add '.mid' suffix if one doesn't already exist
			setFileSuffix();
			
			//make sure filename is valid
			if (etxFileName.getText() != null && etxFileName.getText().length() > 4 && etxFileName.getText().toString().endsWith(".mid") &&
					!etxFileName.getText().toString().contains("/")) {
				//if filename valid, check for existence of file
				if ((new File(currentDirectory.getAbsoluteFile().toString() + "/" + etxFileName.getText())).exists()) {
					//file exists
					System.out.println("file already exists");
					// Dialog 1 asks before overwriting. returnSavePath only runs from its Yes
					// button.
					showDialog(1);
				} else {
					System.out.println("file does not exist");
					returnSavePath();
				}
					
			} else {
				//invalid filename, toast warning
	  			CharSequence toastText = "Please enter a valid filename before saving.  " +
	  				"'.mid' will be appeneded to the filename if needed...";
	  	    	Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT );
	  			toast.show();
			}
		}
	};
	
	/**
	 * Only id 1 is built here, and any other id returns null. Android keeps the created dialog and
	 * reuses it, so onPrepareDialog resets the title to the current name each time it is shown.
	 */
	@Override	
	protected Dialog onCreateDialog(int id) {
		new Dialog(this);
		Dialog dialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch(id) {
		case 1:
		// the id here is the id of the dialog

		builder.setTitle("Overwrite " + etxFileName.getText().toString() + "?");

		builder.setNegativeButton("No",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {

					dialog.dismiss();
				} 
			}); 
		
		builder.setPositiveButton("Yes",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					returnSavePath();
					dialog.dismiss();
				} 
		});
		
		
		dialog = builder.create();

		break;
		}
			
		return dialog;

	}
	
	private void returnSavePath() {
		//return to the main screen with the file path as an intent
		Intent toReturn = new Intent();
		
		toReturn.putExtra("currentMode", currentMode);
		// Directory and name are joined with "/", e.g. "/sdcard" and "song.mid" give
		// "/sdcard/song.mid".
		toReturn.putExtra("path", currentDirectory.getAbsolutePath().toString() + "/" + etxFileName.getText().toString());
		setResult(RESULT_OK, toReturn);
    
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The directory and name are stored, so the next save dialog opens there with this name.
		editor.putString("savePath", currentDirectory.toString());
		editor.putString("saveFileName", etxFileName.getText().toString());
		editor.commit();
		
		finish();
	}
			
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case 1:
		dialog.setTitle("Overwrite " + etxFileName.getText().toString() + "?");                                   
		}

	}

	private void browseToRoot() {
		browseTo(new File("/"));
	}
	
	/**
	 * A directory becomes the current one and is listed. In load mode a file ending ".mid" or
	 * ".MID" ends the activity with its path; other cases such as ".Mid" only show a toast. In
	 * save mode a clicked file's name is copied into the name box.
	 */
	private void browseTo(File aDirectory){
		if (aDirectory.isDirectory()){
			currentDirectory = aDirectory;
			fill(aDirectory.listFiles());
		} else if (currentMode == 0) {
			if (aDirectory.getAbsolutePath().endsWith(".mid") || aDirectory.getAbsolutePath().endsWith(".MID")) {
				Intent toReturn = new Intent();
				toReturn.putExtra("currentMode", currentMode);
				toReturn.putExtra("path", aDirectory.getAbsolutePath());
				setResult(RESULT_OK, toReturn);
			
	        	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	        	SharedPreferences.Editor editor = settings.edit();
	        	// The parent directory is remembered so the next load starts beside this file.
	        	editor.putString("loadPath", aDirectory.getParent());
	          	editor.commit();
				
				finish();
			} else {
				CharSequence toastText = "Error - can only open files ending with .mid or .MID";
				Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT );
	  			toast.show();
			}

		} else if (currentMode == 1) {
			etxFileName.setText(aDirectory.getName());
			//and add a '.mid' if one doesn't already exist...
			setFileSuffix();
			
		}
	}
	
	/**
	 * Normalises the name box to end in ".mid", replacing a short extension. "song.txt" becomes
	 * "song.mid", "song.mid" stays as it is, and "v1.2 theme" becomes "v1.2 theme.mid". Names
	 * under 4 characters always just get ".mid" added, so "a.b" becomes "a.b.mid".
	 */
	private void setFileSuffix() {
		String fn = etxFileName.getText().toString();
		
		if (fn != null) {
			
			if (fn.length() >= 4) {
				
				System.out.println("last index of . = " + fn.lastIndexOf('.'));
				
				// The last dot only counts as an extension when it falls within the last 5
				// characters.
				if (fn.lastIndexOf('.') != -1 && fn.lastIndexOf('.') >= fn.length() - 5) {
					
					System.out.println("going to substring");
					fn = fn.substring(0, fn.lastIndexOf('.'));
		
				}
				
				fn = fn + ".mid";
				etxFileName.setText(fn);
				
			} else {
				
				fn = fn + ".mid";
				etxFileName.setText(fn);
				
			}
		}
	}
	
	/**
	 * Rebuilds the list as ".." (except at the root), then directories, then files, each group
	 * sorted case-insensitively.
	 */
	private void fill(File[] files) {
		
		System.out.println("in fill...");
		
		directoryEntries.clear();
		
		// Add the ".." which takes you one directory up
		if(currentDirectory.getParent() != null)
			directoryEntries.add("..");  // a special file in all directories
		
		//post new text for directory label
		tvCurrentDir.setText("Path = " + currentDirectory.getAbsolutePath());
		
		//make a copy of the current path length to remove it from the subdir path
		//when showing each sub-directory
		int currentPathStringLength = currentDirectory.getAbsolutePath().length();
		
		//lists for adding directories and files (to be sorted t alphabetical order)
		List<String> directoriesList = new ArrayList<String>();
		List<String> filesList = new ArrayList<String>();
       	
				// listFiles returns null for a directory that can't be read. The loop then throws
				// into the catch below.
				try {		
		        	for ( File file : files ) {
		        		if(file.isDirectory()) {
		        			
		        			// Entries are stored relative to the current path so onItemClick can
		        			// rebuild them by plain concatenation. Under "/sdcard",
		        			// "/sdcard/music" is stored as "/music". At "/" the leading slash is
		        			// cut as well, so "/sdcard" is stored as "sdcard".
		        			directoriesList.add(file.getAbsolutePath().substring(currentPathStringLength));
		        		} else if (file.isFile()) {
		        			//add file to relevant list
		        			filesList.add(file.getAbsolutePath().substring(currentPathStringLength));
		        		}
		        	}
		        	
		        	//sort these lists alphabetically
		        	Collections.sort(directoriesList, String.CASE_INSENSITIVE_ORDER);
		        	Collections.sort(filesList, String.CASE_INSENSITIVE_ORDER);
		        	
		        	//iterate through directory list and add to rest of list
		        	for (int i = 0; i < directoriesList.size(); i++) {
		        		directoryEntries.add(directoriesList.get(i));
		        	}
		        	
		        	//same for files
		        	for (int i = 0; i < filesList.size(); i++) {
		        		directoryEntries.add(filesList.get(i));
		        	}
		        	
		        	ArrayAdapter<String> directoryList 
					= new ArrayAdapter<String>(this,
							android.R.layout.simple_list_item_1, directoryEntries);
		        	lvFiles.setAdapter(directoryList);
				} catch (Exception e) {
	  				CharSequence toastText = "Error - can't browse to " + currentDirectory.getAbsolutePath();
	  		    	Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT );
	  				toast.show();
				// currentDirectory has already been set to the unreadable directory, so this steps
				// back to its parent. At the root nothing happens.
				upOneLevel();
			}
	}
	
	public void onItemClick(AdapterView<?> av, View listView, int selectionRowID, long id) {
		
		// Rows map to directoryEntries by position, so the adapter must always be built from this
		// same list.
		if(directoryEntries.get(selectionRowID).equals("..")){
			upOneLevel();
	  	} else {
			//didn't click '..'
	  		//create a file from the current dir + file list string at current position
	  		File clickedFile = new File(currentDirectory.getAbsolutePath() +  directoryEntries.get(selectionRowID));
	
	  		if (clickedFile != null) {
	  			browseTo(clickedFile);
	  		}
	  	}
	}
	
	/**
	 * Does nothing at the root, which has no parent.
	 */
	private void upOneLevel() {
		if(currentDirectory.getParent() != null)
			browseTo(currentDirectory.getParentFile());
	}
}
