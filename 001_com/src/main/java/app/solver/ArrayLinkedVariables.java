/*
 * Holds one row's sparse coefficients as a singly linked list threaded through three parallel
 * arrays of variable id, coefficient and next-slot index, kept in ascending id order from mHead. A
 * new entry's slot is chosen from a sequential cursor, then a reuse hint, then a scan for slots
 * freed by remove, and only then by doubling the arrays. add, put and remove keep each
 * SolverVariable's usage count and row membership in step with the list, and updateFromRow
 * substitutes another row's definition into this one. Entries map back to SolverVariable objects
 * through the cache's indexedVariables table.
 */
package app.solver;

import java.util.Arrays;

/**
 * Implements a set of variables for a specific row.
 */
public class ArrayLinkedVariables implements ArrayRow.Variables {
    /**
     * add treats any value or sum with magnitude below 0.001 as zero.
     */
    private static float epsilon = 0.001f;
    /**
     * Reset by remove when that same variable is taken out of the row.
     */
    private SolverVariable candidate = null;
    /**
     * Number of live entries; every walk stops after this many steps as well as at the -1 end
     * marker.
     */
    int currentSize = 0;
    /**
     * Capacity of the three arrays; it doubles each time no slot is free, 8, 16, 32 and so on.
     */
    private int numColumns = 8;
    /**
     * Variable id per slot; remove writes -1 into a slot it frees, and that marker is what the
     * free-slot scan looks for.
     */
    private int[] mArrayIndices = new int[8];
    /**
     * Slot of the next entry in id order, or -1 at the tail.
     */
    private int[] mArrayNextIndices = new int[8];
    private float[] mArrayValues = new float[8];
    /**
     * Slot of the entry with the smallest id, or -1 when the row is empty.
     */
    private int mHead = -1;
    /**
     * Before the arrays first fill up this is the last slot handed out in sequence; after that it
     * is a hint pointing at the most recently freed slot.
     */
    private int mLast = -1;
    /**
     * Set once sequential allocation reaches the end of the arrays, after which slots are found
     * through mLast or the scan.
     */
    private boolean mDidFillOnce = false;
    private final ArrayRow mRow;
    protected final SolverCache mCache;


    ArrayLinkedVariables(ArrayRow arrayRow, SolverCache cache) {
        this.mRow = arrayRow;
        this.mCache = cache;
    }

    @Override
    public final void clear() {
        // Detaches each listed variable from this row, then resets head, hint and count; the array
        // contents stay and are overwritten by later inserts.
        int current = mHead;
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            SolverVariable variable = mCache.indexedVariables[mArrayIndices[current]];
            if (variable != null) {
                variable.removeFromRow(mRow);
            }
            current = mArrayNextIndices[current];
            counter++;
        }
        mHead = -1;
        mLast = -1;
        mDidFillOnce = false;
        currentSize = 0;
    }

    @Override
    public float updateFromRow(ArrayRow row, boolean removeFromDefinition) {
        // Substitutes the definition of row.variable: if this row has 2·x and row defines x as 3·y
        // - z, then x is removed and 6·y and -2·z are added and merged with existing y and z
        // terms; the method returns 2.
        float value = getVariableValue(row.variable);
        remove(row.variable, removeFromDefinition);
        ArrayRow.Variables definition = row.variables;
        // This local count shadows the field and is the size of the definition being copied in.
        int currentSize = definition.getCount();
        for (int i = 0; i < currentSize; i++) {
            SolverVariable variable = definition.getVariable(i);
            add(variable, definition.getVariableValue(variable) * value, removeFromDefinition);
        }
        return value;
    }

    @Override
    public void add(SolverVariable variable, float value, boolean removeFromDefinition) {
        // Near-zero additions are ignored completely, e.g. add(v, 0.0005f) leaves the row
        // unchanged.
        if (!(value > -epsilon && value < epsilon)) {
            int current = mHead;

            // An empty row always puts its first entry in slot 0.
            if (current == -1) {
                mHead = 0;
                mArrayValues[mHead] = value;
                mArrayIndices[mHead] = variable.id;
                mArrayNextIndices[mHead] = -1;
                variable.usageInRowCount++;
                variable.addToRow(mRow);

                currentSize++;
                if (!mDidFillOnce) {
                    mLast++;
                    if (mLast >= mArrayIndices.length) {
                        mDidFillOnce = true;
                        mLast = mArrayIndices.length - 1;
                    }
                }
                return;
            }

            int counter = 0;
            int current2 = -1;


            // Walks in id order; current2 trails the last node with a smaller id, which serves as
            // the predecessor both for unlinking a match and for inserting a new entry.
            while (current != -1 && (counter < currentSize)) {
                if (mArrayIndices[current] == variable.id) {
                    mArrayValues[current] += value;
                    // Snaps near-zero sums to zero, e.g. 0.5 + -0.5004 = -0.0004 becomes 0 and the
                    // entry is unlinked.
                    if (mArrayValues[current] > -epsilon && mArrayValues[current] < epsilon) {
                        mArrayValues[current] = 0;
                    }
                    if (mArrayValues[current] == 0) {

                        if (current == mHead) {
                            mHead = mArrayNextIndices[current];
                        } else {
                            mArrayNextIndices[current2] = mArrayNextIndices[current];
                        }


                        // Row membership is dropped only on request, but the usage count is
                        // decremented in every case.
                        if (removeFromDefinition) {
                            variable.removeFromRow(mRow);
                        }

                        // After the first fill, the slot just unlinked becomes the next reuse
                        // hint.
                        if (mDidFillOnce) {
                            mLast = current;
                        }

                        variable.usageInRowCount--;

                        currentSize--;
                    }
                    return;
                }
                if (mArrayIndices[current] < variable.id) {
                    current2 = current;
                }
                current = mArrayNextIndices[current];
                counter++;
            }

            // Before the first fill the next sequential slot is used; after it, mLast if it holds
            // -1, otherwise the scan below runs when the entry count is below capacity.
            int availableSlot = mLast + 1;
            if (mDidFillOnce) {
                if (mArrayIndices[mLast] == -1) {
                    availableSlot = mLast;
                } else {
                    availableSlot = mArrayIndices.length;
                }
            }
            if (availableSlot >= mArrayIndices.length && currentSize < mArrayIndices.length) {
                for (int i = 0; i < mArrayIndices.length; i++) {
                    if (mArrayIndices[i] == -1) {
                        availableSlot = i;
                        break;
                    }
                }
            }
            // Grows the arrays: with 8 slots full, capacity becomes 16, the entry goes into slot
            // 8, and mLast is set to 7 so the increment below advances it to 8.
            if (availableSlot >= mArrayIndices.length) {
                availableSlot = mArrayIndices.length;
                numColumns *= 2;
                mDidFillOnce = false;
                mLast = availableSlot - 1;
                mArrayValues = Arrays.copyOf(mArrayValues, numColumns);
                mArrayIndices = Arrays.copyOf(mArrayIndices, numColumns);
                mArrayNextIndices = Arrays.copyOf(mArrayNextIndices, numColumns);
            }

            mArrayIndices[availableSlot] = variable.id;
            mArrayValues[availableSlot] = value;

            // Links the new slot after its predecessor, or makes it the head when every existing
            // id is larger; e.g. with ids 2 then 5, inserting 3 links it between them.
            if (current2 != -1) {
                mArrayNextIndices[availableSlot] = mArrayNextIndices[current2];
                mArrayNextIndices[current2] = availableSlot;
            } else {
                mArrayNextIndices[availableSlot] = mHead;
                mHead = availableSlot;
            }
            variable.usageInRowCount++;
            variable.addToRow(mRow);
            currentSize++;

            if (!mDidFillOnce) {
                mLast++;
            }
            // Clamps the cursor and switches to reuse mode once sequential allocation passes the
            // end.
            if (mLast >= mArrayIndices.length) {
                mDidFillOnce = true;
                mLast = mArrayIndices.length - 1;
            }
        }
    }

    @Override
    public void divide(float value) {
        // Scales each live coefficient in place, e.g. dividing {x:4, y:-2} by 2 gives {x:2, y:-1}.
        int current = mHead;
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            mArrayValues[current] /= value;
            current = mArrayNextIndices[current];
            counter++;
        }
    }

    @Override
    public int getCount() {
        return currentSize;
    }

    @Override
    public boolean hasVariable(SolverVariable variable) {
        // A linear walk, so lookup cost grows with the number of entries.
        int current = mHead;
        if (current == -1) {
            return false;
        }

        int counter = 0;
        while (current != -1 && counter < currentSize) {
            if (mArrayIndices[current] == variable.id) {
                return true;
            }
            current = mArrayNextIndices[current];
            counter++;
        }
        return false;
    }

    @Override
    public void invert() {
        int current = mHead;
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            // Negates each coefficient in place, e.g. {x:3} becomes {x:-3}.
            mArrayValues[current] *= -1;
            current = mArrayNextIndices[current];
            counter++;
        }
    }

    @Override
    public final float getVariableValue(SolverVariable variable) {
        // A variable that is not in the row reads as 0.
        int current = mHead;
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            if (mArrayIndices[current] == variable.id) {
                return mArrayValues[current];
            }
            current = mArrayNextIndices[current];
            counter++;
        }
        return 0;
    }

    @Override
    public final void put(SolverVariable variable, float value) {
        // Unlike add, only an exact zero removes the entry, and any nonzero value, however small,
        // is stored as given.
        if (value == 0) {
            remove(variable, true);
            return;
        }

        int current = mHead;
        if (current == -1) {
            mHead = 0;
            mArrayValues[mHead] = value;
            mArrayIndices[mHead] = variable.id;
            mArrayNextIndices[mHead] = -1;
            variable.usageInRowCount++;
            variable.addToRow(mRow);
            currentSize++;
            if (!mDidFillOnce) {
                mLast++;
                if (mLast >= mArrayIndices.length) {
                    mDidFillOnce = true;
                    mLast = mArrayIndices.length - 1;
                }
            }
            return;
        }

        int counter = 0;
        int current2 = -1;

        while (current != -1 && (counter < currentSize)) {
            if (mArrayIndices[current] == variable.id) {
                // Overwrites the value and leaves the usage count and row membership alone, since
                // the variable is already counted in this row.
                mArrayValues[current] = value;
                return;
            }

            if (mArrayIndices[current] < variable.id) {
                current2 = current;
            }
            current = mArrayNextIndices[current];
            counter++;
        }
        int availableSlot = mLast + 1;
        if (mDidFillOnce) {
            if (mArrayIndices[mLast] == -1) {
                availableSlot = mLast;
            } else {
                availableSlot = mArrayIndices.length;
            }
        }
        if (availableSlot >= mArrayIndices.length && currentSize < mArrayIndices.length) {
            for (int i = 0; i < mArrayIndices.length; i++) {
                if (mArrayIndices[i] == -1) {
                    availableSlot = i;
                    break;
                }
            }
        }
        if (availableSlot >= mArrayIndices.length) {
            availableSlot = mArrayIndices.length;
            numColumns *= 2;
            mDidFillOnce = false;
            mLast = availableSlot - 1;
            mArrayValues = Arrays.copyOf(mArrayValues, numColumns);
            mArrayIndices = Arrays.copyOf(mArrayIndices, numColumns);
            mArrayNextIndices = Arrays.copyOf(mArrayNextIndices, numColumns);
        }

        mArrayIndices[availableSlot] = variable.id;
        mArrayValues[availableSlot] = value;

        if (current2 != -1) {
            mArrayNextIndices[availableSlot] = mArrayNextIndices[current2];
            mArrayNextIndices[current2] = availableSlot;
        } else {
            mArrayNextIndices[availableSlot] = mHead;
            mHead = availableSlot;
        }
        variable.usageInRowCount++;
        variable.addToRow(mRow);
        currentSize++;

        if (!mDidFillOnce) {
            mLast++;
        }
        // Marks the arrays as filled once the entry count reaches capacity, even before the cursor
        // reaches the end.
        if (currentSize >= mArrayIndices.length) {
            mDidFillOnce = true;
        }
        if (mLast >= mArrayIndices.length) {
            mDidFillOnce = true;
            mLast = mArrayIndices.length - 1;
        }
    }

    @Override
    public final float remove(SolverVariable variable, boolean removeFromDefinition) {
        if (candidate == variable) {
            candidate = null;
        }

        int current = mHead;
        // An empty row returns 0 without touching the variable's count or membership.
        if (current == -1) {
            return 0;
        }
        int counter = 0;
        int current2 = -1;

        while (current != -1 && counter < currentSize) {
            if (mArrayIndices[current] == variable.id) {
                // current2 is the node just before current, which is the one to relink when a
                // non-head entry is removed.
                if (current == mHead) {
                    mHead = mArrayNextIndices[current];
                } else {
                    mArrayNextIndices[current2] = mArrayNextIndices[current];
                }


                if (removeFromDefinition) {
                    variable.removeFromRow(mRow);
                }
                variable.usageInRowCount--;

                currentSize--;
                // Marks the slot free so a later insert can find it through mLast or the scan.
                mArrayIndices[current] = -1;

                if (mDidFillOnce) {
                    mLast = current;
                }

                // Returns the removed coefficient; that slot's value itself is left in the array.
                return mArrayValues[current];
            }

            current2 = current;
            current = mArrayNextIndices[current];

            counter++;
        }
        // A variable that is not found gives 0, the same as an empty row.
        return 0;
    }

    @Override
    public float getValueAt(int index) {
        // index counts positions in id order, not array slots: for x (id 1) followed by y (id 4),
        // index 1 returns y's coefficient, and an index out of range returns 0.
        int current = mHead;
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            if (counter == index) {
                return mArrayValues[current];
            }
            current = mArrayNextIndices[current];
            counter++;
        }
        return 0;
    }

    @Override
    public SolverVariable getVariable(int index) {
        // Uses the same id-order position as getValueAt and returns null when the index is out of
        // range.
        int current = mHead;
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            if (counter == index) {
                return mCache.indexedVariables[mArrayIndices[current]];
            }
            current = mArrayNextIndices[current];
            counter++;
        }
        return null;
    }

    @Override
    public String toString() {
        // Builds one " -> value : variable" segment per entry in id order, and returns an empty
        // string for an empty row.
        int current = mHead;
        String result = "";
        int counter = 0;
        while (current != -1 && counter < currentSize) {
            result += " -> ";
            result += mArrayValues[current] + " : ";
            result += mCache.indexedVariables[mArrayIndices[current]];
            current = mArrayNextIndices[current];
            counter++;
        }
        return result;
    }

}
