package com.norteto.cms.ui.device.nodes.filter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Collection;

/**
 * Utility class which helps to inject permission guarded values into list
 * when users permission changes
 */
class PermInjection {
    /**
     *
     * @param orderGuarded -- list to be injected into list
     * @param permissions -- set of permitted values
     * @param originalLength -- original length of the list
     * @return new list which consists of both permission guarded and guarded values
     */
    public int[] inject(int[] orderGuarded, Collection<Integer> permissions, int originalLength) {
        // The visible order may not be longer than the full list.
        Preconditions.checkArgument(originalLength >= orderGuarded.length);
        return inject(orderGuarded, buildEnvir(permissions, originalLength));
    }

    /**
     * Builds initial list which consists from indexes [0..originalLength] permitted
     * indexes are replaced with -1
     * @param permissions -- permitted values, or indexes to be replaced
     * @param originalLength -- original length of the list
     * @return array of indexes with permitted positions replaced to -1
     */
    @VisibleForTesting
    int[] buildEnvir(Collection<Integer> permissions, int originalLength){
        int[] ret = new int[originalLength];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = permissions.contains(i) ? -1 : i;
        }
        return ret;
    }

    /**
     * Injects guarded list into unguarded on positions of all permitted values
     * @param orderGuarded -- list to be injected is some of its values are replaced with -1s
     * @param permMap -- replacement data (see Javadoc of buildEnvir)
     * @return new array with injected guarded indexes of the list
     */
    @VisibleForTesting
    int[] inject(int[] orderGuarded, int[] permMap) {
        // Example: length 5 with permitted {1,3,4} gives permMap [0,-1,2,-1,-1] and shift [1,2,2].
        // Order [2,0,1] becomes [0,4,2,1,3]: hidden 0 and 2 stay put, and visible index k becomes
        // k + shift[k].
        int[] shift = buildShift(permMap, orderGuarded.length);
        int liststart = 0;
        for (int i = 0; i < orderGuarded.length;) {
            // Skips hidden slots. orderGuarded must hold exactly one entry per -1 slot; with more,
            // the index passes the end of permMap, and with fewer, slots stay -1.
            if (permMap[i + liststart] != -1) {
                ++liststart;
                continue;
            }
            int idx = orderGuarded[i];
            permMap[i + liststart] = idx + shift[idx];
            ++i;
        }

        // The permMap argument is overwritten in place and returned.
        return permMap;
    }

    /**
     * Counts for every permitted position how many not permitted entries precede it
     * @param permissions -- list of permitted indexes with -1 instead of real value
     * @param size -- original size, used to limit size of the shifts array
     * @return array of values which represents how much to shift current index
     * to return it to the correct place
     */
    @VisibleForTesting
    int[] buildShift(int[] permissions, int size) {
        int shift = 0;
        int[] ret = new int[size];
        // shift[k] counts the hidden entries before the k-th visible one, which turns a visible
        // index into its full-list index.
        for (int i = 0; i < size && i + shift < permissions.length; ) {
            if (permissions[i + shift] != -1) {
                ++shift;
                continue;
            }
            ret[i] = shift;
            ++i;
        }

        return ret;
    }
}
