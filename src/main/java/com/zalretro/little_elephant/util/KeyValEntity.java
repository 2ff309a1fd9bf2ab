/*
 * Pairs one key with one value, both kept as public Objects.
 */
package com.zalretro.little_elephant.util;

public class KeyValEntity{
	public <E> KeyValEntity(E obKey,E obVal) {
		key = obKey;
		val = obVal;
	}
	public Object key;
	public Object val;

}
