/*
 * Tests for NeonSong, which converts a standard MIDI file into a compact little-endian binary song
 * or is built in code and then written. Each test builds input with javax.sound.midi, runs
 * NeonSong.main, createFromMidiFile or the builder methods, and compares the written file with
 * exact bytes. The expected arrays show the layout: a four-byte field, a four-byte tempo in BPM, a
 * four-byte event count, then note-on records (1, 16-bit delta, note, velocity) and note-off
 * records (0, 16-bit delta, note).
 */
package org.zenveto.neon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NeonSongTest 
{
	/**
	 * Gives each test a fresh directory that is removed afterwards, so the fixed names in.mid and
	 * out.neon never collide between tests.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	
	private static void addShort(Track track, long tick, int command, int channel, int note, int velocity) throws Exception
	{
		track.add(new MidiEvent(new ShortMessage(command, channel, note, velocity), tick));
	}
	
	private static void addMeta(Track track, int type, byte[] data) throws Exception
	{
		// Meta events all sit at tick 0, so they never shift the delta of later notes.
		track.add(new MidiEvent(new MetaMessage(type, data, data.length), 0));
	}
	
	private File writeMidi(Sequence sequence) throws Exception
	{
		File file = m_folder.newFile("in.mid");
		// File type 1 keeps each Track separate, which the test that leaves out the tempo-only
		// track relies on.
		MidiSystem.write(sequence, 1, file);
		return file;
	}
	
	private byte[] written(NeonSong song) throws Exception
	{
		// A plain File rather than newFile, so the file exists only if song.write creates it.
		File output = new File(m_folder.getRoot(), "out.neon");
		song.write(output.getPath());
		return Files.readAllBytes(output.toPath());
	}
	
	@Test
	public void mainConvertsMidiFileLeavingOutEmptyTrack() throws Exception
	{
		Sequence sequence = new Sequence(Sequence.PPQ, 480);
		// A conductor track with only the tempo: 600000 us per quarter is 100 BPM.
		addMeta(sequence.createTrack(), 81, new byte[] { 0x09, 0x27, (byte)0xC0 });
		Track lead = sequence.createTrack();
		addMeta(lead, 3, "Lead".getBytes());
		addShort(lead, 0, ShortMessage.NOTE_ON, 0, 60, 100);
		addShort(lead, 480, ShortMessage.NOTE_OFF, 0, 60, 0);
		String output = new File(m_folder.getRoot(), "out.neon").getPath();
		
		// Arguments are the input MIDI path followed by the output path.
		NeonSong.main(new String[] { writeMidi(sequence).getPath(), output });
		
		// Delta 480 is written low byte first as 0xE0, 0x01; the tempo-only track adds nothing,
		// and its 600000 us per quarter becomes the tempo value 100.
		assertArrayEquals(new byte[] {
			1, 0, 0, 0, 100, 0, 0, 0,
			2, 0, 0, 0,
			1, 0, 0, 60, 100,
			0, (byte)0xE0, 1, 60
		}, Files.readAllBytes(new File(output).toPath()));
	}
	
	@Test
	public void mainWithoutOutputPrintsUsageAndWritesNothing() throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// Only one argument is passed and in.mid is never created, so the folder must stay
			// empty afterwards.
			NeonSong.main(new String[] { new File(m_folder.getRoot(), "in.mid").getPath() });
		} finally {
			System.setOut(stdout);
		}
		
		assertTrue(printed.toString().contains("Please specify a MIDI file to convert and an output filename"));
		assertEquals(0, m_folder.getRoot().list().length);
	}
	
	@Test
	public void createFromMidiFileTurnsNotesOfAllChannelsIntoOneTrack() throws Exception
	{
		Sequence sequence = new Sequence(Sequence.PPQ, 480);
		Track track = sequence.createTrack();
		addMeta(track, 3, "Lead".getBytes());
		addShort(track, 0, ShortMessage.NOTE_ON, 0, 60, 100);
		addShort(track, 0, ShortMessage.NOTE_ON, 1, 64, 90);
		// A controller is not stored, so its gap must carry into the next note's delta.
		addShort(track, 120, ShortMessage.CONTROL_CHANGE, 0, 7, 80);
		// Velocity 0 ends the note just like a note-off.
		addShort(track, 240, ShortMessage.NOTE_ON, 0, 60, 0);
		// Delta 240 is measured from the previous stored event at tick 240, not from the
		// controller.
		addShort(track, 480, ShortMessage.NOTE_OFF, 1, 64, 0);
		
		NeonSong song = NeonSong.createFromMidiFile(writeMidi(sequence).getPath());
		assertEquals("Lead", song.track(0).name());
		// Notes from both channels share one track, so there is no second track.
		assertNull(song.track(1));
		
		// No tempo event, so the default of 120 BPM stays.
		assertArrayEquals(new byte[] {
			1, 0, 0, 0, 120, 0, 0, 0,
			4, 0, 0, 0,
			1, 0, 0, 60, 100,
			1, 0, 0, 64, 90,
			0, (byte)240, 0, 60,
			0, (byte)240, 0, 64
		}, written(song));
	}
	
	@Test
	public void createFromMissingMidiFileGivesSongWithoutTracks()
	{
		// The test declares no exception, so a missing input yields an empty song instead of a
		// throw.
		NeonSong song = NeonSong.createFromMidiFile(new File(m_folder.getRoot(), "missing.mid").getPath());
		
		assertNull(song.track(0));
	}
	
	@Test
	public void songBuiltInCodeWritesLittleEndianLayout() throws Exception
	{
		NeonSong song = new NeonSong();
		NeonTrack track = song.addTrack();
		track.setName("Bass");
		track.push(NeonEvent.createNoteOn((short)0, (char)40, (char)127));
		// Delta 0x0102 is expected as bytes 2, 1.
		track.push(NeonEvent.createNoteOff((short)0x0102, (char)40));
		song.setTempo(0x0304);
		
		assertArrayEquals(new byte[] {
			1, 0, 0, 0, 4, 3, 0, 0,
			2, 0, 0, 0,
			1, 0, 0, 40, 127,
			0, 2, 1, 40
		}, written(song));
	}
}
