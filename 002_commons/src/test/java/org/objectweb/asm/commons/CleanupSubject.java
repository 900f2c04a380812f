package org.objectweb.asm.commons;

import java.util.ArrayList;
import java.util.List;

/** A compiled class that ClassCleanupAdapterTest strips and then loads and runs. */
@Deprecated
public class CleanupSubject {

    public List<String> names = new ArrayList<String>();

    public int run() {
        int total = 0;
        for (int i = 1; i <= 4; i++) {
            total += i;
        }
        names.add("x");
        return total + names.size();
    }
}
