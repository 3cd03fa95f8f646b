package utilities;

import java.util.ArrayList;

/**
 * A list of names in which contains, indexOf and remove ignore case. It may hold null.
 */
public class CaseInsensitiveList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public int indexOf(Object o) {
        for (int i = 0; i < size(); i++) {
            String s = get(i);
            if (s == null ? o == null : (o instanceof String && s.equalsIgnoreCase((String) o))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean remove(Object o) {
        int i = indexOf(o);
        if (i < 0) {
            return false;
        }
        remove(i);
        return true;
    }
}
