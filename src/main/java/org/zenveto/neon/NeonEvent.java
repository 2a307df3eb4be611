/*
 * Holds one note event and serializes it little-endian as a type byte, a 16-bit tick delta and a
 * note byte, plus a velocity byte only for note-on, so note-on records take 5 bytes and note-off
 * records 4.
 */
package org.zenveto.neon;

import com.google.common.io.LittleEndianDataOutputStream;

public class NeonEvent 
{
	public static final char NOTE_ON = 0x01;
	public static final char NOTE_OFF = 0x00;
	
	public short deltaTicks;
	public char eventType;
	public char noteNo;
	public char velocity;
	
	public static NeonEvent createNoteOn(short deltaTicks, char noteNo, char velocity)
	{
		NeonEvent e = new NeonEvent();
		// Velocity is kept only for note-on; the note-off factory sets it to zero, and write never
		// emits it.
		e.eventType = NOTE_ON;
		e.deltaTicks = deltaTicks;
		e.noteNo = noteNo;
		e.velocity = velocity;
		
		return e;
	}
	
	public static NeonEvent createNoteOff(short deltaTicks, char noteNo)
	{
		NeonEvent e = new NeonEvent();
		e.eventType = NOTE_OFF;
		e.deltaTicks = deltaTicks;
		e.noteNo = noteNo;
		e.velocity = 0;

		return e;
	}

	public void write(LittleEndianDataOutputStream out)
	{
		try {
			out.writeByte(eventType);
			out.writeShort(deltaTicks);
			out.writeByte(noteNo);
			if (eventType == NOTE_ON) {
				out.writeByte(velocity);				
			}
		} catch ( Exception e ) {
			throw new RuntimeException(e);
		}
	}

}
