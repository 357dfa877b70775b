/*
 * Stores values keyed by geographic point in a hash map guarded by the map's own lock, so calls
 * from different threads don't interleave. getForBoundary copies the values whose points fall
 * inside a boundary into a new list.
 */
package com.eldatia.core.weather;

import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.Boundary;

import java.util.HashMap;
import java.util.LinkedList;

public class LocationData<E>
{
	private final HashMap<BaseGeoPoint,E> data = new HashMap<BaseGeoPoint,E>();
	
	public void add(BaseGeoPoint p, E e){
		synchronized (data) {
			 data.put(p, e);
		}
	}
	
	/**
	 * Scans the keys in hash order and removes the first entry whose value equals e; returns null
	 * if none matches.
	 */
	public E remove(E e)
	{
		synchronized (data) {
			for(BaseGeoPoint p : data.keySet())
				 if(data.get(p).equals(e))
					 return data.remove(p);
			
			return null;
		}
	}
	
	public E remove(BaseGeoPoint p)
	{
		synchronized (data) {
			return data.remove(p);
		}
	}
	
	public void reset()
	{
		 synchronized (data) {
			 data.clear();
		}
	}
	
	public LinkedList<E> getForBoundary(Boundary bound)
	{
		LinkedList<E> d = new LinkedList<E>();
		// A null boundary yields an empty list.
		if(bound != null) {
			synchronized (data) {
				for(BaseGeoPoint p : data.keySet())
					 if(bound.containsPoint(p.lat, p.lon)) // Only get the data points within this layer
						 d.add(data.get(p));
			}
		}
		return d;
	}

	public int size()
	{
		 synchronized (data) {
			 return data.size();
		 }
	}

	/**
	 * Drops this instance's entries, then copies all of b's entries in.
	 */
	public void replace(LocationData<E> b)
	{
		synchronized(data)
		{
			data.clear();
			data.putAll(b.data);
		}
	}
}
