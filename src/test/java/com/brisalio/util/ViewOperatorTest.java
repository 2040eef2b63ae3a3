/*
 * Checks ViewUtils.viewop(...).isAncestorOf on a three-level hierarchy. It returns true for a view
 * inside the container and false for the container's own parent, so the check looks only downward.
 */
package com.brisalio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewOperatorTest {
    @Test
    public void aContainerIsAnAncestorOfItsChildButNotOfItsParent() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        FrameLayout container = new FrameLayout(context);
        View child = new View(context);
        parent.addView(container);
        container.addView(child);
        // child was added to container, which was itself added to parent, so this call checks a
        // direct child.
        assertTrue(ViewUtils.viewop(container).isAncestorOf(child));
        assertFalse(ViewUtils.viewop(container).isAncestorOf(parent));
    }
}
