/*
 * Keeps a named, ordered list of note events and writes them as an event count followed by each
 * event in insertion order; NeonSong uses isEmpty to leave tracks without events out of the file.
 */
package org.zenveto.neon;

import java.util.ArrayList;

import com.google.common.io.LittleEndianDataOutputStream;

public class NeonTrack 
{
	private ArrayList<NeonEvent> m_events;
	/**
	 * Stays "unnamed" unless the MIDI track carries a name meta event.
	 */
	private String m_name = "unnamed";
	
	
	public NeonTrack()
	{
		m_events = new ArrayList<NeonEvent>(); 		
	}
	
	public String name()
	{
		return m_name;
	}
	
	public void setName(String name)
	{
		m_name = name;
	}
	
	public void push(NeonEvent e)
	{		
		m_events.add(e);	
	}
	
	public void write(LittleEndianDataOutputStream out)
	{
		System.out.println("Writing track: " + m_name + "(" + m_events.size() + " events)");		
		try 
		{
			out.writeInt(m_events.size());
		} catch (Exception e) {		
			throw new RuntimeException(e);
		}
		for (NeonEvent event : m_events)
		{
			event.write(out);
		}
	}
	
	public boolean isEmpty()
	{
		return m_events.size() == 0;
	}
}
