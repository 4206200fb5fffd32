/*
 * Orders rows of a table, each held as a Vector, by the value in one column, as a Comparator for
 * sorting. Empty strings count as missing. Missing values go last when ascending and first when
 * descending. Other values compare naturally if they are Comparable, and otherwise by their
 * toString text.
 */
package org.lorneren.cm2.gui;

import java.util.Comparator;
import java.util.Vector;

public class ColumnSorter implements Comparator {
    protected int colIndex;
    boolean ascending;

    public ColumnSorter(int column, boolean ascending) {
        this.colIndex = column;
        this.ascending = ascending;
    }

    /**
     * Both arguments must be Vectors with an element at colIndex; otherwise the cast or the get
     * fails.
     */
    public int compare(Object a, Object b) {
        Vector<?> objvectorA = (Vector<?>)a;
        Vector<?> objvectorB = (Vector<?>)b;

        Object objectA = objvectorA.get(colIndex);
        Object objectB = objvectorB.get(colIndex);

        // Treat empty strings like nulls
        if(objectA instanceof String){
        	if(((String) objectA).length() < 1){
        		objectA = null;
        	}
        }

        if(objectB instanceof String){
        	if(((String) objectB).length() < 1){
        		objectB = null;
        	}
        }

        if (objectA == null && objectB == null) {
          return 0;
        }
        else if (objectA == null) { // Nulls are sorted to the end in ascending order.
          if(ascending){
          return 1;
          }
          else return -1;
        }
        else if (objectB == null) {
          if(ascending){
          return -1;
          }
          else return 1;
        }


        else
        {
            // Only objectA is checked for Comparable. Descending order swaps the operands rather
            // than negating the result.
            if (objectA instanceof Comparable) {
            	if(ascending){
            		return ((Comparable)objectA).compareTo(objectB);
            	}
            	else{
            		return ((Comparable)objectB).compareTo(objectA);
            	}
            }
            else {
            	if(ascending){
            		return objectA.toString().compareTo(objectB.toString());
            	}
            	else
           		return objectB.toString().compareTo(objectA.toString());
            }
        }
    }
}
