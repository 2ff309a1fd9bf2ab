/*
 * Pairs a key and a value, both stored as untyped Object fields.
 */
package com.zalretro.little_elephant.entity;

public class KeyValEntity {

    public <E> KeyValEntity(E key, E val) {
        this.key = key;
        this.val = val;
    }

    public Object key;
    public Object val;
}
