package com.velrito.struct;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Circular array deque. first and last are inclusive indexes, and both are 0 when empty.
 */
public class MyList<Item> implements Iterable<Item>
{
    private int origSize;

    private Item[] queue;     // queue of items

    private int first;        // first index
    private int last;         // last index
    private int N;            // number of elements on queue

    // initialize an empty queue
    public MyList(int Size)
    {
        origSize = Size;

        queue = (Item[]) new Object[Size];
        first = 0;
        last  = 0;
        N     = 0;
    }

    // return true if the stack is empty
    public boolean isEmpty()    { return N == 0; }

    // return the number of items in the stack
    public int size()
    {
        return N;
    }

    /*-----------------------------------LAST-----------------------------------*/
    // add the item to the top
    public void addLast(Item item)
    {
        // A null item is only logged and is still stored.
        if (item == null) Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::item is null");

        // double size of array if necessary
        if (queue.length == N) queue = resize(queue.length*2);

        // With an empty deque, last already points at the slot to fill, so it is not advanced.
        if (N > 0) last++;
        if (last == queue.length) last = 0;          // wrap-around
        // add item
        queue[last] = item;
        N++;
    }

    // remove the item from the top
    public Item removeLast()
    {
        if (isEmpty()) throw new RuntimeException("Queue underflow!");

        Item item        = queue[last];
        queue[last]      = null;                    // to avoid loitering

        N--;

        if (N > 0)
        {
            last--;
            if (last < 0) last = queue.length-1;           // wrap-around
        }
        else last = first = 0;

        // shrink size of array if necessary
        if ((queue.length/4 == N)&&(N > origSize)) queue = resize(queue.length / 2);

        return item;
    }

    // return the item from the top
    public Item getLast()
    {
        if (isEmpty()) throw new RuntimeException("Queue underflow!");
        return queue[last];
    }

    /*-----------------------------------FIRST-----------------------------------*/
    // add the item to the front
    public void addFirst(Item item)
    {
        if (item == null) Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::item is null");

        // double size of array if necessary and recopy to front of array
        if (queue.length == N) queue = resize(queue.length*2);

        // On the first insert, first stays 0, matching last.
        if (N > 0) first--;
        if (first < 0) first = queue.length-1;          // wrap-around

        // add item
        queue[first] = item;
        N++;
    }

    // resize the underlying array holding the elements
    private Item[] resize(int capacity)
    {
        Item[] items = (Item[]) new Object[capacity];
        // Copies the wrapped run [first, end) and then [0, rest) so items become contiguous from
        // index 0. On a resize from 8 with first 6 and N 8, 2 items and then 6 are copied.
        int n1 = Math.min(N, queue.length - first);
        System.arraycopy(queue, first, items, 0, n1);
        if (first > 0 && n1 < N)
        {
            System.arraycopy(queue, 0, items, n1, N - n1);
        }
        first = 0;
        // When N is 0, last becomes -1, but callers only resize with N > 0 or refill right away.
        last = N-1;
        return items;
    }

    // remove the item from the front
    // throw a RuntimeException if the deque is empty
    public Item removeFirst()
    {
        if (isEmpty()) throw new RuntimeException("Queue underflow!");

        Item item       = queue[first];
        queue[first]    = null;                    // to avoid loitering

        N--;

        if (N > 0)
        {
            first++;
            if (first == queue.length) first = 0;           // wrap-around
        }
        else last = first = 0;

        // shrink size of array if necessary
        if ((queue.length/4 == N)&&(N > origSize)) queue = resize(queue.length / 2);

        return item;
    }

    public Item getFirst()
    {
        if (isEmpty()) throw new RuntimeException("Queue underflow!");
        return queue[first];
    }

    @Override
    public Iterator<Item> iterator()
    {
        return new ArrayIterator();
    }

    // an iterator; doesn't implement remove() since it's optional
    private class ArrayIterator implements Iterator<Item>
    {
        private int index = 0;

        public boolean hasNext()   {  return index < N;    }

        public void remove()       {  throw new UnsupportedOperationException();  }

        public Item next()
        {
            if (!hasNext()) throw new NoSuchElementException();
            // Indexes from first with wrap-around, so iteration order runs from front to back.
            Item item = queue[(first + index) % queue.length];
            index++;
            return item;
        }
    }

    public void clear()
    {
        last = first = N = 0;                              //очищать можно только целиком

        // Capacity is restored to the constructor size, dropping any growth.
        if(queue.length != origSize)   queue = (Item[]) new Object[origSize];
        else    Arrays.fill(queue, null);
    }

    public <T> List<T> transformList(Transformator<Item, T> tr){
        List<T> list = new ArrayList<T>(N);

        // Same two-run traversal as resize: the tail of the array first, then the wrapped start.
        int len = queue.length - first;

        len = Math.min(N, len);
        for(int i = 0, index = first; i < len; ++i, ++index){
            list.add(tr.transform(queue[index]));
        }

        if(first > 0 && len < N){
            for(int i = 0, count = N - len; i < count; ++i){
                list.add(tr.transform(queue[i]));
            }
        }

        return list;
    }
}
