// Stand-in for material-menu's MaterialMenuDrawable: only its AnimationState enum;
// MaterialMenuView draws the icon itself.
package com.balysv.materialmenu;

public class MaterialMenuDrawable {

	public enum AnimationState {
		BURGER_ARROW
	}
}
