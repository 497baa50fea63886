package uk.co.norritec.midinotation;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The score view: draws the shown track on a stave from the bar holding the highlighted note,
 * moves the highlight, edits the highlighted note from the pad and follows playback.
 */
public class ScoreDrawingCanvas extends View implements Runnable {

	private MidiNotation mn;
	private int width, height;

	/** Index of the shown track. */
	public int currentTrack = 0;
	/** y of the header text. */
	public int topText;
	/** The tick at which the highlighted note starts. */
	public int highlightedNoteTotalDeltaTime = 0;
	private int highlightedNote = 0;

	private int ticksPerCrotchet;
	private int noteSize;
	private boolean insMode = false;
	private boolean shift = false;
	private boolean scrolling = false;
	/** The note that Ins mode inserts; it remembers the last pitch and value it was set to. */
	private Note previewNote;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	//plain note values, longest first: value k lasts 4 crotchets >> k
	private final String[] valueNames = {"semibreve", "minim", "crotchet", "quaver", "semiquaver", "demisemiquaver", "hemidemisemiquaver"};
	//pitch of the bottom line of each clef (treble, bass, alto, tenor), and of the line its mark stands on
	private final int[] clefBottomPitch = {64, 43, 53, 50};
	private final int[] clefLinePitch = {67, 53, 60, 60};
	private final String[] clefMarks = {"G", "F", "C", "C"};
	//the letter (C = 0 ... B = 6) of each pitch class, black notes taking the letter below
	private final int[] letterOfPc = {0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6};
	private final int[] pcOfLetter = {0, 2, 4, 5, 7, 9, 11};

	public ScoreDrawingCanvas(MidiNotation m, int w, int h) {
		super(m);
		mn = m;
		width = w;
		height = h;
		topText = mn.options.textSize + 25;
		ticksPerCrotchet = mn.sc.getTicksPerCrotchet();
		previewNote = new Note((byte) 60, (byte) 100, ticksPerCrotchet); //middle C crotchet
		useCorrectNoteSize();
	}

	private Track track() {
		return mn.sc.getTrack(currentTrack);
	}

	public void useCorrectNoteSize() {
		// the sizes are kept as bytes, so read them back unsigned
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			noteSize = useful.fix2sCompliment(mn.options.noteSizeLandscape);
		} else {
			noteSize = useful.fix2sCompliment(mn.options.noteSizePortrait);
		}
	}

	public void setTicksPerCrotchet(int tpc) {
		//the preview keeps its value in the new resolution
		previewNote.setDuration(previewNote.getDuration() * tpc / ticksPerCrotchet);
		ticksPerCrotchet = tpc;
		mn.sc.tempoTrack.setDeltaTime(highlightedNoteTotalDeltaTime);
		postInvalidate(); //redraws from any thread
	}

	//=====================================  moving the highlight  =====================================

	public void gotoStart() {
		highlightedNote = 0;
		highlightedNoteTotalDeltaTime = 0;
		mn.sc.tempoTrack.setDeltaTime(0);
		postInvalidate();
	}

	public void gotoTrack1Start() {
		currentTrack = 0;
		gotoStart();
	}

	/** Shows track t with the highlight on the note sounding at the highlighted tick. */
	public void changeTrack(int t) {
		currentTrack = t;
		highlightNoteAt(highlightedNoteTotalDeltaTime);
		postInvalidate();
	}

	private void highlightNoteAt(int dt) {
		highlightedNote = track().getHighlightedNoteFromDt(dt);
		highlightedNoteTotalDeltaTime = 0;
		for (int i = 0; i < highlightedNote; i++) {
			highlightedNoteTotalDeltaTime += track().getNote(i).getDeltaTime();
		}
		mn.sc.tempoTrack.setDeltaTime(highlightedNoteTotalDeltaTime);
	}

	public void moveHighlightedNoteRight() {
		Track t = track();
		if (highlightedNote == t.getSize() - 1) {
			//ran out of notes, so add some rests as Track does
			for (int i = 0; i < 50; i++) {
				t.addNote(new Note((byte) 0, (byte) 70, ticksPerCrotchet / 2, ticksPerCrotchet / 2));
			}
		}
		if (shift) {
			t.getNote(highlightedNote).setSelected(0);
		}
		highlightedNoteTotalDeltaTime += t.getNote(highlightedNote).getDeltaTime();
		highlightedNote++;
		mn.sc.tempoTrack.setDeltaTime(highlightedNoteTotalDeltaTime);
		postInvalidate();
	}

	public void moveHighlightedNoteLeft() {
		if (highlightedNote == 0) {
			return;
		}
		if (shift) {
			track().getNote(highlightedNote).setSelected(0);
		}
		highlightedNote--;
		highlightedNoteTotalDeltaTime -= track().getNote(highlightedNote).getDeltaTime();
		mn.sc.tempoTrack.setDeltaTime(highlightedNoteTotalDeltaTime);
		postInvalidate();
	}

	//=====================================  following playback  =====================================

	public void startScrolling() {
		scrolling = true;
		new Thread(this).start();
	}

	public void stopScrolling() {
		scrolling = false;
	}

	/** The scrolling thread: moves the highlight to the note playing now until the player stops. */
	@Override
	public void run() {
		int lastNote = -1;
		try {
			while (scrolling && mn.sc.mh.mp != null && mn.sc.mh.isMediaPlaying()) {
				synchronized (mn.sc) {
					highlightedNote = track().getNoteFromMs(mn.sc.mh.mp.getCurrentPosition());
					highlightedNoteTotalDeltaTime = track().highlightedNoteDt;
				}
				if (highlightedNote != lastNote) {
					lastNote = highlightedNote;
					sendToLights(track().getNote(highlightedNote).getPitch());
					postInvalidate();
				}
				Thread.sleep(100);
			}
		} catch (Exception ex) {
			//the player was stopped under us
			System.out.println("scrolling stopped... " + ex);
		}
		scrolling = false;
		synchronized (mn.sc) {
			mn.sc.tempoTrack.setDeltaTime(highlightedNoteTotalDeltaTime);
		}
		postInvalidate();
	}

	/** Tells the lights computer the pitch reached (0 for a rest), if one is connected. */
	private void sendToLights(byte pitch) {
		OutputStream os = mn.socketOutputStream;
		if (os != null) {
			try {
				os.write(pitch);
				os.flush();
			} catch (IOException ex) {
				System.out.println("lights connection lost... " + ex);
				mn.socketOutputStream = null;
			}
		}
	}

	//=====================================  editing  =====================================

	public void pitchUp() {
		changePitch(1);
	}

	public void pitchDown() {
		changePitch(-1);
	}

	/** Moves the selected notes (or the highlighted one, or the preview in Ins mode) a semitone. */
	private void changePitch(int amount) {
		Track t = track();
		Vector<Note> toChange = new Vector<Note>();
		if (insMode) {
			toChange.add(previewNote);
		} else if (t.getNumSelectedNotes() > 0) {
			for (int i = 0; i < t.getSize(); i++) {
				if (t.getNote(i).selected) {
					toChange.add(t.getNote(i));
				}
			}
		} else {
			toChange.add(t.getNote(highlightedNote));
		}
		//keep every note in the transpose range, or move none
		for (Note n : toChange) {
			if (n.getPitch() != 0 && (n.getPitch() + amount < 1 || n.getPitch() + amount > 126)) {
				return;
			}
		}
		byte sound = 0;
		for (Note n : toChange) {
			n.incrementPitch(amount);
			if (sound == 0) {
				sound = n.getPitch();
			}
		}
		playSampleNote(sound);
		postInvalidate();
	}

	public void editNoteDurationGreater() {
		changeValue(-1);
	}

	public void editNoteDurationSmaller() {
		changeValue(1);
	}

	/** Steps the value of the highlighted note (or the preview) by step plain values, keeping a dot. */
	private void changeValue(int step) {
		Note n = editedNote();
		int k = valueOf(n.getDuration()) + step;
		if (k < 0 || k > 5) {
			return; //nothing past a semibreve or a demisemiquaver
		}
		int newDuration = valueTicks(k);
		if (isDotted(n.getDuration())) {
			newDuration += newDuration / 2;
		}
		setDuration(n, newDuration);
	}

	public void changeDot() {
		Note n = editedNote();
		int plain = valueTicks(valueOf(n.getDuration()));
		setDuration(n, isDotted(n.getDuration()) ? plain : plain + plain / 2);
	}

	/** The note that the value buttons change: the highlighted sounding note, else the preview. */
	private Note editedNote() {
		Note n = track().getNote(highlightedNote);
		if (insMode || n.getPitch() == 0) {
			return previewNote;
		}
		return n;
	}

	private void setDuration(Note n, int newDuration) {
		int oldDuration = n.getDuration();
		n.setDuration(newDuration);
		if (n != previewNote) {
			Track t = track();
			if (newDuration > oldDuration) {
				t.removeRestsDuringNote(highlightedNote, highlightedNoteTotalDeltaTime);
			} else {
				mn.sc.tempoTrack.setDeltaTime(highlightedNoteTotalDeltaTime);
				t.addRests(highlightedNote, mn.sc.tempoTrack.getBarTicks(), highlightedNoteTotalDeltaTime);
			}
		}
		postInvalidate();
	}

	/** Ties the highlighted note to the next note of its pitch, or unties them. */
	public void tieForwards() {
		Track t = track();
		Note n = t.getNote(highlightedNote);
		if (n.getPitch() == 0) {
			return;
		}
		boolean tie = !n.getTieForwards();
		n.setTieForwards(tie);
		for (int i = highlightedNote + 1; i < t.getSize(); i++) {
			if (t.getNote(i).getPitch() == n.getPitch()) {
				t.getNote(i).setTieBackwards(tie);
				break;
			}
		}
		postInvalidate();
	}

	/** Turns the highlighted note into a rest, or the highlighted rest into the preview note. */
	public void createNoteOrRest() {
		Track t = track();
		Note n = t.getNote(highlightedNote);
		if (n.getPitch() != 0) {
			mn.sc.tempoTrack.setDeltaTime(highlightedNoteTotalDeltaTime);
			t.removeNote(highlightedNote, mn.sc.tempoTrack.getBarTicks());
			highlightNoteAt(highlightedNoteTotalDeltaTime);
		} else {
			highlightedNote = insertPreview();
		}
		postInvalidate();
	}

	/** Inserts a copy of the preview at the highlighted tick, sounds it and returns its index. */
	private int insertPreview() {
		Note toInsert = new Note(previewNote);
		toInsert.setDeltaTime(0);
		int i = track().insertNote(toInsert, highlightedNoteTotalDeltaTime);
		mn.sc.tempoTrack.setDeltaTime(highlightedNoteTotalDeltaTime);
		playSampleNote(toInsert.getPitch());
		return i;
	}

	public void changeInsMode() {
		insMode = !insMode;
		postInvalidate();
	}

	/** In Ins mode inserts the preview and moves past it, otherwise toggles the note's selection. */
	public void useHighlightedNote() {
		if (insMode) {
			highlightedNote = insertPreview();
			moveHighlightedNoteRight();
		} else {
			track().getNote(highlightedNote).toggleSelected(track().getNumSelectedNotes());
			postInvalidate();
		}
	}

	public void toggleShift() {
		shift = !shift;
		if (shift) {
			track().deselectAllNotes(track().getNumSelectedNotes());
		}
		postInvalidate();
	}

	private void playSampleNote(byte pitch) {
		if (pitch == 0) {
			return;
		}
		NotePlayer np = mn.np;
		np.pitch = pitch;
		np.channel = track().getChannel();
		np.instrument = track().getInstrument();
		np.threadTask = 1;
		new Thread(np).start();
	}

	//=====================================  note values  =====================================

	private int valueTicks(int k) {
		return (ticksPerCrotchet * 4) >> k;
	}

	/** The longest plain value that fits in d. */
	private int valueOf(int d) {
		int k = 0;
		while (k < valueNames.length - 1 && valueTicks(k) > d) {
			k++;
		}
		return k;
	}

	private boolean isDotted(int d) {
		int v = valueTicks(valueOf(d));
		return d == v + v / 2;
	}

	private String valueName(int d) {
		return (isDotted(d) ? "dotted " : "") + valueNames[valueOf(d)];
	}

	//=====================================  drawing  =====================================

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mn.options.colourBackground);
		synchronized (mn.sc) {
			try {
				drawScore(canvas);
				mn.sc.tempoTrack.setDeltaTime(highlightedNoteTotalDeltaTime);
			} catch (Exception ex) {
				//a worker thread may be rebuilding the score (loading, tidying rhythms)
				System.out.println("couldn't draw the score now... " + ex);
			}
		}
	}

	private int gap; //space between stave lines
	private int bottom; //y of the bottom stave line
	private int bottomStep; //stave step of the bottom line

	private void drawScore(Canvas canvas) {
		ScoreOptions o = mn.options;
		Track t = track();
		TempoTrack tt = mn.sc.tempoTrack;
		gap = Math.max(noteSize / 2, 2);
		o.topOfStave = topText + gap * 3;
		bottom = o.topOfStave + gap * 4;
		bottomStep = stepOf(clefBottomPitch[t.getClef()]);
		paint.setStrokeWidth(Math.max(gap / 8f, 1));

		//header and duration indicator, at the highlighted note
		tt.setDeltaTime(highlightedNoteTotalDeltaTime);
		Note h = t.getNote(highlightedNote);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(o.colourText);
		paint.setTextSize(o.textSize);
		canvas.drawText((currentTrack + 1) + ": " + t.getTrackName() + "  Bar " + tt.getBarNumber() + "  " + tt.getCurrentKeySig()
				+ "  " + tt.getCurrentTimeSig() + "  " + tt.getCurrentTempo() + (insMode ? "  Ins" : "") + (shift ? "  Shift" : ""), 2, topText, paint);
		paint.setTextSize(o.durationIndicatorSize);
		if (insMode) {
			canvas.drawText("Ins: " + valueName(previewNote.getDuration()), 2, height - 4, paint);
		} else {
			canvas.drawText(valueName(h.getDuration()) + (h.getPitch() == 0 ? " rest" : ""), 2, height - 4, paint);
		}

		//stave and clef
		paint.setColor(o.colourStave);
		for (int l = 0; l < 5; l++) {
			canvas.drawLine(0, bottom - l * gap, width, bottom - l * gap, paint);
		}
		paint.setColor(o.colourClefs);
		paint.setTextSize(gap * 3);
		canvas.drawText(clefMarks[t.getClef()], 2, stepY(stepOf(clefLinePitch[t.getClef()])) + gap, paint);

		//start from the first note of the highlighted note's bar
		int barStart = highlightedNoteTotalDeltaTime - tt.getBarTicks();
		int i = 0;
		int tick = 0;
		while (tick < barStart) {
			tick += t.getNote(i).getDeltaTime();
			i++;
		}
		tt.setDeltaTime(tick);
		int sf = tt.getCurrentKeySig().getSf();
		float x = gap * 3;
		Vector keyPcs = sf > 0 ? mn.sc.keySigHandler.sharps : mn.sc.keySigHandler.flats;
		paint.setTextSize(gap * 2);
		for (int k = 0; k < Math.abs(sf); k++) {
			int pc = ((Integer) keyPcs.elementAt(k)).intValue();
			//the sharp's letter is the one below it, the flat's the one above, placed as the stave has them
			int letter = sf > 0 ? letterOfPc[(pc + 11) % 12] : letterOfPc[(pc + 1) % 12];
			int lowest = bottomStep + (sf > 0 ? 3 : 1);
			int step = lowest + ((letter - lowest) % 7 + 7) % 7;
			paint.setColor(sf > 0 ? o.colourSharps : o.colourFlats);
			canvas.drawText(sf > 0 ? "#" : "b", x, stepY(step) + gap / 2, paint);
			x += gap;
		}
		x += gap;
		x = drawTimeSig(canvas, tt.getCurrentTimeSig(), x);

		//the notes, as many as fit
		t.clearTiedNotes();
		int bar = tt.getBarNumber();
		int drawnTick = tick;
		while (i < t.getSize() && x < width - gap * 2) {
			Note n = t.getNote(i);
			tt.setDeltaTime(tick);
			if (tick != drawnTick) {
				drawnTick = tick;
				if (tt.getBarNumber() != bar) {
					bar = tt.getBarNumber();
					paint.setColor(o.colourStave);
					canvas.drawLine(x - gap, bottom, x - gap, bottom - gap * 4, paint);
					x += gap;
				}
				if (tt.hasTimeSigChanged()) {
					x = drawTimeSig(canvas, tt.getCurrentTimeSig(), x);
				}
			}
			int colour = i == highlightedNote && !insMode ? o.colourHighlightedNote : n.selected ? o.colourSelectedNotes : o.colourNotes;
			if (n.getPitch() == 0) {
				drawRest(canvas, n, x, colour);
			} else {
				drawNote(canvas, n, x, colour);
			}
			if (i == highlightedNote && insMode) {
				drawNote(canvas, previewNote, x, o.colourHighlightedNote);
			}
			if (n.getDeltaTime() > 0) {
				x += gap * 3; //notes with deltaTime 0 stand with the next one as a chord
			}
			tick += n.getDeltaTime();
			i++;
		}
	}

	private float drawTimeSig(Canvas canvas, TimeSigEvent ts, float x) {
		paint.setColor(mn.options.colourText);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(gap * 2);
		canvas.drawText(ts.getStringNumerator(), x, bottom - gap * 2, paint);
		canvas.drawText(ts.getStringDenominator(), x, bottom, paint);
		return x + gap * 3;
	}

	/** Stave step of a natural pitch: 7 a octave, C = 0. */
	private int stepOf(int naturalPitch) {
		return naturalPitch / 12 * 7 + letterOfPc[naturalPitch % 12];
	}

	private float stepY(int step) {
		return bottom - (step - bottomStep) * gap / 2f;
	}

	private void drawNote(Canvas canvas, Note n, float x, int colour) {
		ScoreOptions o = mn.options;
		int p = n.getPitch();
		Vector inKey = mn.sc.keySigHandler.getInKey();
		int sf = mn.sc.tempoTrack.getCurrentKeySig().getSf();
		//spell the pitch: the key's own sharps and flats first, else black notes as the key leans
		int alter = 0;
		if (inKey.contains(Integer.valueOf(p))) {
			alter = sf > 0 ? 1 : -1;
		} else if (pcOfLetter[letterOfPc[p % 12]] != p % 12) {
			alter = sf < 0 ? -1 : 1;
		}
		int natural = p - alter;
		int keyAlter = sf > 0 && inKey.contains(Integer.valueOf(natural + 1)) ? 1 : sf < 0 && inKey.contains(Integer.valueOf(natural - 1)) ? -1 : 0;
		int step = stepOf(natural);
		float y = stepY(step);
		float r = gap * 0.65f;

		//ledger lines off the stave
		paint.setColor(o.colourLedgerLines);
		for (int s = bottomStep - 2; s >= step; s -= 2) {
			canvas.drawLine(x - r * 1.6f, stepY(s), x + r * 1.6f, stepY(s), paint);
		}
		for (int s = bottomStep + 10; s <= step; s += 2) {
			canvas.drawLine(x - r * 1.6f, stepY(s), x + r * 1.6f, stepY(s), paint);
		}

		//an accidental where the key doesn't give this pitch
		if (alter != keyAlter) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(gap * 2);
			float ax = x - r - gap;
			if (alter == 0) {
				paint.setColor(o.colourNaturals);
				canvas.drawLine(ax, y - gap, ax, y + gap / 2f, paint);
				canvas.drawLine(ax + gap / 2f, y - gap / 2f, ax + gap / 2f, y + gap, paint);
				canvas.drawLine(ax, y - gap / 4f, ax + gap / 2f, y - gap / 2f, paint);
				canvas.drawLine(ax, y + gap / 2f, ax + gap / 2f, y + gap / 4f, paint);
			} else {
				paint.setColor(alter > 0 ? o.colourSharps : o.colourFlats);
				canvas.drawText(alter > 0 ? "#" : "b", ax, y + gap / 2f, paint);
			}
		}

		//head, stem, flags and dot
		int d = n.getDuration();
		int k = valueOf(d);
		paint.setColor(colour);
		paint.setStyle(k <= 1 ? Paint.Style.STROKE : Paint.Style.FILL);
		canvas.drawOval(new RectF(x - r, y - gap / 2f, x + r, y + gap / 2f), paint);
		paint.setStyle(Paint.Style.FILL);
		if (k > 0) {
			boolean up = step < bottomStep + 4;
			float sx = up ? x + r : x - r;
			float end = up ? y - gap * 3.5f : y + gap * 3.5f;
			canvas.drawLine(sx, y, sx, end, paint);
			for (int f = 0; f < k - 2; f++) {
				float fy = up ? end + f * gap * 0.7f : end - f * gap * 0.7f;
				canvas.drawLine(sx, fy, sx + gap, fy + (up ? gap : -gap), paint);
			}
		}
		if (isDotted(d)) {
			canvas.drawCircle(x + r + gap / 2f, y, gap / 5f, paint);
		}

		//ties: arc back to the last note of this pitch tied forwards, then remember this one
		TiedNote tn = track().findTiedNote(p);
		if (tn.getPitch() != 0) {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(new RectF(tn.getX(), y + gap * 0.4f, x, y + gap * 1.4f), 0, 180, false, paint);
			paint.setStyle(Paint.Style.FILL);
		}
		if (n.getTieForwards()) {
			track().addTiedNote(new TiedNote(p, (int) x, (int) y));
		}
	}

	private void drawRest(Canvas canvas, Note n, float x, int colour) {
		int d = n.getDuration();
		int k = valueOf(d);
		float middle = bottom - gap * 2;
		paint.setColor(colour);
		paint.setStyle(Paint.Style.FILL);
		if (k == 0) {
			//semibreve rest hangs from the fourth line
			canvas.drawRect(x - gap * 0.6f, middle - gap, x + gap * 0.6f, middle - gap / 2f, paint);
		} else if (k == 1) {
			//minim rest sits on the middle line
			canvas.drawRect(x - gap * 0.6f, middle - gap / 2f, x + gap * 0.6f, middle, paint);
		} else if (k == 2) {
			//crotchet rest: a zigzag
			float[] zig = {x - gap / 3f, middle - gap * 1.5f, x + gap / 3f, middle - gap * 0.5f,
					x + gap / 3f, middle - gap * 0.5f, x - gap / 3f, middle + gap * 0.5f,
					x - gap / 3f, middle + gap * 0.5f, x + gap / 3f, middle + gap * 1.5f};
			paint.setStrokeWidth(gap / 4f);
			canvas.drawLines(zig, paint);
			paint.setStrokeWidth(Math.max(gap / 8f, 1));
		} else {
			//shorter rests: a stroke with one blob per flag
			canvas.drawLine(x + gap / 2f, middle - gap, x - gap / 4f, middle + gap * 1.5f, paint);
			for (int f = 0; f < k - 2; f++) {
				canvas.drawCircle(x - gap / 4f + f * gap / 4f, middle - gap + f * gap * 0.8f, gap / 4f, paint);
			}
		}
		if (isDotted(d)) {
			canvas.drawCircle(x + gap, middle - gap / 2f, gap / 5f, paint);
		}
	}
}
