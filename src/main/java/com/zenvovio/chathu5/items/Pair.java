/*
 * Holds two values of any types, set once in the constructor and read back through getFirst and
 * getSecond; ImageGridAdapter uses it to pair a thumbnail with its path.
 */
package com.zenvovio.chathu5.items;

public class Pair<A,B> { 
	private A first;
	private B second;
	public Pair(A first, B second) { 
            super();
            this.first = first;
            this.second = second;
	}
	public A getFirst() {
        return first;
    }
 
    public B getSecond() {
        return second;
    }
}
