/*
 * Holds three values set once in the constructor, with getters only for the second and third;
 * ImagePagerAdapter uses it to hand a URL and a page index to its download task.
 */
package com.zenvovio.chathu5.items;

public class Triple <A,B,C> { 
	 private A first;
	 private B second;
	 private C third;
	public Triple(A first, B second, C third) { 
	            super();
	            this.first = first;
	            this.second = second;
	            this.third=third;
	}
	 
	    public B getSecond() {
	        return second;
	    }
	    public C getThird() {
		        return third;
		    }
	}
