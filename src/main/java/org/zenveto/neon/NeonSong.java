/*
 * Converts a MIDI file into a compact binary song. It reads the sequence through javax.sound.midi,
 * makes one NeonTrack per MIDI track, turns note messages into NeonEvents with tick deltas, and
 * takes track names and tempo from meta messages. write then emits the count of non-empty tracks,
 * the tempo in BPM and each non-empty track in order; main runs parsing then writing.
 */
package org.zenveto.neon;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import com.google.common.io.LittleEndianDataOutputStream;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class NeonSong 
{	
	//
	// MIDI PARSING
	//
	public static NeonSong createFromMidiFile(String fileName)
	{
		NeonSong s = new NeonSong();
		// Any parse failure is printed and the partly filled song is still returned, so write can
		// run on an incomplete result.
		try {
			System.out.println("=== PARSING MIDI FILE ===");
			File midiFile = new File(fileName); 	
			Sequence sequence = MidiSystem.getSequence(midiFile);	

			double divType = sequence.getDivisionType();
			double res = sequence.getResolution();
			
			if (divType == Sequence.PPQ)
				System.out.println("Resolution: " + res + " PPQ");

			Track[] tracks = sequence.getTracks();
			int trackNumber = 0;
			for (Track track :  tracks) 
			{
				NeonTrack t = s.addTrack();
				// Advances only on note events, so ticks of skipped messages fold into the next
				// note's delta: notes at tick 0 and 192 with a controller at 96 give deltas 0 and
				// 192.
				long eventTick = 0;
				
				System.out.println("TRACK " + trackNumber + ":");
				for (int i=0; i < track.size(); i++) 					
				{
					MidiEvent event = track.get(i);				
					MidiMessage msg = event.getMessage();

					if (msg instanceof ShortMessage)
					{
						ShortMessage sm = (ShortMessage) msg;												
						// Ticks are absolute within the track, so the gap since the last stored
						// note becomes the stored delta.
						long delta = event.getTick() - eventTick;
						
						if (sm.getCommand() == ShortMessage.NOTE_ON)
						{
							// A note-on with velocity 0 is the MIDI shorthand for note-off and is
							// stored as one.
							if (sm.getData2() == 0) {
								t.push(NeonEvent.createNoteOff((short)delta, (char)sm.getData1()));
							} else {
								t.push(NeonEvent.createNoteOn((short)delta, (char)sm.getData1(), (char)sm.getData2()));
							}
							eventTick += delta;
						}
						if (sm.getCommand() == ShortMessage.NOTE_OFF)
						{
							t.push(NeonEvent.createNoteOff((short)delta, (char)sm.getData1()));
							eventTick += delta;
						}
					} 
					
					if (msg instanceof MetaMessage)
					{
						MetaMessage mm = (MetaMessage) msg;
						// Meta type 3 is the track or sequence name; the raw bytes become the
						// track's name.
						if (mm.getType() == 3)
						{
							byte[] data = mm.getData();							
							t.setName(new String(data));
						}
						
						if (mm.getType() == 81) // tempo meta event
						{
							byte[] data = mm.getData();
							// Combines the three big-endian bytes into microseconds per quarter
							// note; 500000 gives 60000000 / 500000 = 120 BPM, truncated by integer
							// division.
							int mspqn = (data[0] & 0xFF) * 0x10000 + (data[1] & 0xFF) * 0x100 + (data[2] & 0xFF);
							System.out.println(mspqn + " ms / quarters");
							int bpm = 60000000 / mspqn;
							// Tempo is song-wide, so the last tempo event read across all tracks
							// wins; with none, the default 120 stays.
							s.setTempo(bpm);
							System.out.println(bpm + " BPM");
						}
					}
            	}
            	trackNumber++;
            }
            System.out.println("=== DONE PARSING MIDI FILE ===");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;		
	}
	
	//
	// INSTANCE DATA
	//
	private ArrayList<NeonTrack> m_tracks;
	private int m_tempo = 120;
	
	public NeonSong()
	{
		m_tracks = new ArrayList<NeonTrack>();		
	}
	
	public NeonTrack addTrack()
	{
		NeonTrack t = new NeonTrack();
		m_tracks.add(t);
		return t;
	}
	
	/**
	 * Returns null for n at or past the track count.
	 */
	public NeonTrack track(int n)
	{
		if (n < m_tracks.size()) {
			return m_tracks.get(n);
		}
		return null;
	}
	
	public void setTempo(int newTempo)
	{
		m_tempo = newTempo;
	}
	
	public void write(String fileName)
	{		
		try (LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(new FileOutputStream(fileName)))
		{
			// Counted before writing so the header matches the tracks that follow, since empty
			// tracks are skipped below.
			int nonEmptyTracks = 0;
			for (NeonTrack t : m_tracks) {
				if (!t.isEmpty()) {
					nonEmptyTracks++;
				}
			}
			
			out.writeInt(nonEmptyTracks);
			out.writeInt(m_tempo);
			
			for (NeonTrack t : m_tracks) 
			{
				if (!t.isEmpty()) {
					t.write(out);
				} else {
					System.out.println("Track \"" + t.name() + "\" is empty, ignoring.");
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}	

	
	//
	// MAIN APP
	//
	public static void main(String[] args)
	{
		String inputFileName = null;
		String outputFileName = null;
		
		if (args.length < 2) {
			System.out.println("Please specify a MIDI file to convert and an output filename");
			return;
		}
		
		inputFileName = args[0];
		outputFileName = args[1];

		System.out.println("> input: " + inputFileName);
		System.out.println("> output: " + outputFileName);
		
		NeonSong s = createFromMidiFile(inputFileName);
		s.write(outputFileName);		
	}
	
}
