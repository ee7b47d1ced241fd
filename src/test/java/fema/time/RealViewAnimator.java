package fema.time;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ViewAnimator shadow keeps a child index of its own that, unlike the framework,
 * does not wrap when the first child is added, so a ViewSwitcher shows the other child than on a
 * phone. This shadow implements nothing: ViewAnimator runs the framework's code, as on a phone.
 * robolectric.properties installs it.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
