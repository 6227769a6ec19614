//********************************************************************
//FixedVector.java
//描述:和向量不同的是，其能取得任意位置的Object元素，
//而向量的取得元素应实现Enumeration接口的nextElement方法，
//如果不想取得那些前面的元素，代价可是很大的。
//********************************************************************
public class FixedVector
{
	
	//* 定义向量的最大容量  *//整个链表的容量，在初始化时定
    private int capacity;
    //* 向量的实际大小  *//被使用内容的容量
    public int count;
    // object元素数组   
    public Object items[];
    //* Id索引数组  集合各个元素在链表中的id的id
    public int slotIds[];
    //* index handle
    public int handle;

    public FixedVector(int capacity)
    {
        // Both arrays keep this fixed capacity; reset then marks every slot empty with id -1,
        // which getById and removeById rely on.
        this.capacity = capacity;
        this.items = new Object[this.capacity];
        this.slotIds = new int[this.capacity];
        this.reset();
    }

    //* 返回数组的大小  
    public int size()
    {
        return this.count;
    }

    //* 清除数组  
    public void clear()
    {
        this.reset();
    }

    //* reset the data set by clearing out all slots  
    public void reset()
    {
        count = 0;
        for (int i = 0; i < capacity; i++)
        {
			items[i] = null;
			slotIds[i] = -1;
		}

    }

    //* 添加  
    public void add(Object obj)
    {
        if (count >= capacity)
        {
            System.out.println("size=" + count);
            System.out.println("vector is full!" + "the value is " + capacity);
            return;
        }
        else
        {
            for (int i = 0; i < capacity; i++)
            {
                if (items[i] == null)
                {
                    // The object takes the first null slot and gets id equal to count before the
                    // increment, so ids are 0..count-1 in insertion order. Storing null leaves the
                    // slot free, and the next add overwrites its id while count stays raised.
                    slotIds[i] = count++;
                    items[i] = obj;
                    System.out.println("size=" + count);
                    return;
                }
            }

            return;
        }
    }

    //* 按Id查询  
    public Object getById(int id)
    {
        // Linear scan; returns null when no slot has the id, and id -1 matches only empty slots,
        // which also gives null.
        for (int i = 0; i < capacity; i++)
        {
            if (id == slotIds[i])
                return items[i];
        }

        return null;
    }
	
	public void removeById(int id)
	{
		// Clears the first matching slot, then lowers every larger id by one to keep ids dense:
		// ids 0,1,2 after removing 1 become 0,-1,1. An id no slot holds leaves count alone but
		// still lowers the larger ids.
		for(int i = 0; i < capacity; ++i)
			if(id == slotIds[i])
			{
				slotIds[i] = -1;
				items[i] = null;
				-- count;
				break;
			}
		
		// 整理slotIds
		for(int i = 0; i < capacity; ++i)
			if(slotIds[i] > id)
				-- slotIds[i];
	}
    
}
