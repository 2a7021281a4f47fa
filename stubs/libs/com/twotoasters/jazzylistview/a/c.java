// Stand-in for the JazzyListView library's item effect com.twotoasters.jazzylistview.a.c: the
// effect the app gives every JazzyListView and JazzyGridView; it carries no animation.
package com.twotoasters.jazzylistview.a;

public class c {
}
