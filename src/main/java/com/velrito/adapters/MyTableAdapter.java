/*
 * Feeds a fixed-header table from a list of string rows, where data row 0 is the header row and
 * cell 0 of each row is the header column. The table asks for rows and columns starting at -1, so
 * every lookup adds one. getRowCount and getColumnCount report one less than the row count and the
 * widest row, and getWidth, getHeight and getView index with +1. init loads the data, sizes and
 * counts, and updateData also picks which row, if any, is drawn as a sum row.
 */
package com.velrito.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrito.R;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyTableAdapter extends BaseTableAdapter 
{
    /**
     * The adapter's own list of rows. init clears and refills it, so the caller's outer list is
     * not kept.
     */
    private List<List<String>> mData=new ArrayList <List<String>>();
    private LayoutInflater mInfalter;
    private int mCellCount;
    private int mRowCount;
    private boolean mEmpty;
    /**
     * Both size arrays are indexed by column + 1 and row + 1, so each needs one entry more than
     * getColumnCount or getRowCount. When an array is null, every width or height is 0.
     */
    private int[] mCellWidths;
    private int[] mRowHeights;

    /**
     * Index in the data of the row colored as a sum row, or -1 for none.
     */
    private int SumRowNumber;
    private int mCol1,mCol2,mCol3,mColHeader;
    
    public MyTableAdapter(final Context context,final List<List<String>> data,final int []cellWidths,final int []rowHeights) 
    {
      super();
      mInfalter = LayoutInflater.from(context);
      mCellWidths=null;
      mRowHeights=null;
      
      Resources r=context.getResources();
      SumRowNumber=-1;
      mCol1=r.getColor(R.color.chrome);
      mCol2=r.getColor(R.color.silver);
      mCol3=r.getColor(R.color.pale_pink);
      mColHeader=r.getColor(R.color.menuselectcolor);
          
      init(data,cellWidths,rowHeights);
    }
    
    @Override
    public boolean isEmpty() 
    {
      return mEmpty;
    }

    @Override
    public int getRowCount() 
    {
      return mRowCount;
    }

    @Override
    public int getColumnCount() 
    {
      return mCellCount;
    }
    
    @Override
    public int getWidth(int column)
    {
      if(mCellWidths==null) return 0;
      return mCellWidths[column + 1];
    }

    @Override
    public int getHeight(int row) 
    {
      if(mRowHeights==null) return 0;
      return mRowHeights[row + 1];
    }

    @Override
    public int getItemViewType(int row, int column) 
    {
      return 0;
    }

    @Override
    public int getViewTypeCount() 
    {
      return 1;
    }

    @Override
    public View getView(final int row, final int column, final View convertView, final ViewGroup parent) 
    {
      final int nRow=row+1;
      View target = convertView;
      if (target == null) 
      {
        // The inflated view is cast to TextView below, so table_text_view must have a TextView as
        // its root.
        target = mInfalter.inflate(R.layout.table_text_view, (ViewGroup) target, false);
        target.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }

      // The header row (row -1) gets the header color and the sum row pale pink; other data rows
      // alternate. With 5 data rows and a sum, row 3 maps to nRow 4 and is drawn pink.
      if(nRow==0) target.setBackgroundColor(mColHeader);
      else if(nRow==SumRowNumber) target.setBackgroundColor(mCol3);
      else if((nRow%2)==0) target.setBackgroundColor(mCol1);
      else target.setBackgroundColor(mCol2);
      
      // Rows shorter than the widest one show empty text for their missing cells.
      if(nRow < mData.size() && (column + 1) < mData.get(nRow).size())
      ((TextView) target).setText(mData.get(nRow).get(column + 1));
      else
      ((TextView) target).setText("");

      return target;
    }

    public void updateData(final List<List<String>> data,final int []cellWidths,final int []rowHeights,final boolean bSum)
    {
      init(data,cellWidths,rowHeights);
      
      if(bSum)
      {
        // The sum row is the last data row, data.size() - 1. Without bSum or without data it is
        // -1, which no nRow matches.
        if(data!=null) SumRowNumber=data.size()-1;
        else SumRowNumber=-1;
      }
      else SumRowNumber=-1;
      notifyDataSetChanged();
    }
    
    /**
     * Counts come out one lower than the data: 5 rows whose widest has 4 cells give 4 rows and 3
     * columns, and empty or null data gives -1 for both. Only null data sets mEmpty; an empty list
     * leaves it false.
     */
    private void init(final List<List<String>> data,final int []cellWidths,final int []rowHeights)
    {
      mData.clear();
      if(data!=null)
      {
        mData.addAll(data);
        mEmpty = false;
      }
      else
      {
        mEmpty=true;
      }
      mRowHeights=rowHeights;
      mCellWidths=cellWidths;

      mCellCount = 0;
      mRowCount = mData.size();
      if(mRowCount>0)
      {
        for (List<String> s : mData) mCellCount = Math.max(mCellCount, s.size());
      }
      mRowCount--;
      mCellCount--;
    }
}
