// Stand-in for jlatexmath-android's AjLatexMath: there is no renderer to set up.
package org.scilab.forge.jlatexmath.core;

import android.content.Context;

public class AjLatexMath {

    public static void init(Context context) {
    }
}
