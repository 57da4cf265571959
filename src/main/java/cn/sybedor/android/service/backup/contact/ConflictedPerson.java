/*
 * Holds one contact merge conflict (a left and a right PersonContact, the conflicting kinds-data
 * columns and a candidate list) and carries it across processes as a Parcelable. writeToParcel and
 * readFromParcel must keep the same field order: column count and ordinals, left, right, then
 * candidates. cancelMerge marks both sides as ignored in the local database and clears the
 * conflict. updateConflicted clears the column set and the right side, then passes this object and
 * the candidates to Convertor.getConflictedPerson.
 */
package cn.sybedor.android.service.backup.contact;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ConflictedPerson implements Parcelable {
	/**
	 * Columns whose values differ between the two sides; null means no conflicting columns.
	 */
	public PersonContact.KindsDataIndex []mConflictedColumn = null;
	public PersonContact mLeftPersonContact = null;
	public PersonContact mRightPersonContact = null;
	/**
	 * Kept by cancelMerge, and the input that updateConflicted passes to Convertor.
	 */
	public ArrayList<PersonContact> mCandidates = new ArrayList<PersonContact>(); 
	public static final Parcelable.Creator<ConflictedPerson> CREATOR =
        new Parcelable.Creator<ConflictedPerson>() {
            public ConflictedPerson createFromParcel(Parcel source) {
                return new ConflictedPerson(source);
            }

            public ConflictedPerson[] newArray(int size) {
                return new ConflictedPerson[size];
            }
        };   
    
	public ConflictedPerson() {
	}

	public ConflictedPerson(Parcel parcel)
	{
		readFromParcel(parcel);
	}
	
    public int describeContents() {
        return 0;
    }

	/**
	 * An empty column array writes count 0, the same as null, so after a round trip it comes back
	 * as null.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		if(mConflictedColumn == null)
		{
			dest.writeInt(0);
		}
		else
		{
			dest.writeInt(mConflictedColumn.length);
			for(int i =0; i< mConflictedColumn.length ; i++)
			{
				// Stored by ordinal, so writer and reader must share the same KindsDataIndex
				// declaration order.
				dest.writeInt(mConflictedColumn[i].ordinal());
			}
		}

		
		dest.writeParcelable(mLeftPersonContact, 0);
		dest.writeParcelable(mRightPersonContact, 0);
		dest.writeList(mCandidates);
	}

	private void readFromParcel(Parcel src)
	{
		int count = src.readInt();
		// Count 0 covers both a null and an empty array on the writing side.
		if(count == 0)
		{
			mConflictedColumn = null;	
		}
		else
		{
			mConflictedColumn = 
					new PersonContact.KindsDataIndex[count];
			
			for(int i =0; i<count; i++)
			{
				mConflictedColumn[i] = 
				PersonContact.KindsDataIndex.values()[src.readInt()];
			}
		}

		// Read in the same order writeToParcel wrote them: left, then right, then the candidate
		// list.
		mLeftPersonContact = (PersonContact)src.readParcelable(
				getClass().getClassLoader());
		mRightPersonContact = (PersonContact)src.readParcelable(
				getClass().getClassLoader());
		mCandidates = src.readArrayList(
				PersonContact.class.getClassLoader());
	}
	
	public void cancelMerge()
	{	
		if(mLeftPersonContact != null)
		{
			// Sets the "ignore" property to "1" on the contact's local row. If that returns false,
			// the contact is inserted into the local database under its contact ID instead.
			if(!LocalDatabaseProcessor.setLocalDBItemProp(
					mLeftPersonContact.getContactID(), "ignore", "1"))
			{
				LocalDatabaseProcessor.insertLocalDB(mLeftPersonContact, 
						mLeftPersonContact.getContactID());
			}
		}
		if(mRightPersonContact != null)
		{
			if(!LocalDatabaseProcessor.setLocalDBItemProp(
					mRightPersonContact.getContactID(), "ignore", "1"))
			{
				LocalDatabaseProcessor.insertLocalDB(mRightPersonContact, 
						mRightPersonContact.getContactID());
			}
			
		}			
		// The candidate list is left as it is; only the conflict itself is cleared.
		mConflictedColumn = null;
		mLeftPersonContact = null;
		mRightPersonContact = null;
		return ;
	}
	
	/**
	 * mLeftPersonContact is kept; the column set and right side are reset before Convertor is
	 * given this object and the candidates.
	 */
	public void updateConflicted()
	{
		//updateInfo
		mConflictedColumn = null;
		mRightPersonContact = null;
		Convertor.getConflictedPerson(this, mCandidates);
		return; 
	}
	
	/**
	 * Contacts are copied through clonePerson and the column array through array clone. The copy
	 * starts with an empty candidate list because mCandidates is not carried over.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {

		ConflictedPerson cloneObj = new ConflictedPerson();

		cloneObj.mLeftPersonContact = mLeftPersonContact == null ? null : mLeftPersonContact.clonePerson();
		cloneObj.mRightPersonContact = mRightPersonContact == null ? null : mRightPersonContact.clonePerson();
		cloneObj.mConflictedColumn = mConflictedColumn == null ? null : mConflictedColumn.clone();
			
		return cloneObj;
	}  
	
  /**
   * Returns null if clone throws, after printing the stack trace, so callers must check the
   * result.
   */
  public ConflictedPerson cloneConflictedPerson() 
  {
  	ConflictedPerson newPerson = null;
  	
  	try
  	{
  		newPerson = (ConflictedPerson)clone();
  	}
  	catch (Exception e) 
		{
			e.printStackTrace();
		}
  	
		return newPerson;
  } 
}
