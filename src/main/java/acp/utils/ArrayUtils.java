/*
 * Array helpers.
 */
package acp.utils;

import java.util.Random;

public class ArrayUtils
{
    public static <T> T getRandomElement(T[] array, Random random)
    {
        // An empty array throws, since nextInt needs a positive bound.
        return array[random.nextInt(array.length)];
    }
}
