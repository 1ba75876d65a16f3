package save;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;

/**
 * Helper for RMS (record store) IO, providing methods for storing strings and bytes, to be used
 * for both loading/saving between runtimes and for storing downloaded application cache.
 */
public final class RecordStore
{
   /**
    * Returns a UTF encoded string stored at the given record ID
    * entry in the given record store. If the record ID is -1,
    * the first record is taken as string.  If the string could not be read, null is returned.
    */
   public static String read(String nameRecord, int idx)
   {
      javax.microedition.rms.RecordStore record = null;
      String result = null;
      try
      {
         // false: a missing store throws, caught below, and null is returned.
         record = javax.microedition.rms.RecordStore.openRecordStore(nameRecord, false);
         byte[] read = null;
         final int size = record.getNumRecords();
         if (size >= 1)
         {
            // With no filter or comparator the enumeration order is implementation-defined, so idx
            // -1 means the first record enumerated, not the lowest ID.
            final RecordEnumeration rsEnum = record.enumerateRecords(null, null, false);
            if (idx != -1)
            {
               int recId = 0;
               // An ID not among the records leaves read null, so null is returned.
               for (int i = 0; i < size; i++)
               {
                  if ((recId = rsEnum.nextRecordId()) == idx)
                  {
                     read = record.getRecord(idx);
                     break;
                  }
               }
            }
            else
            {
               read = rsEnum.nextRecord();
            }
         }
         if (read != null)
         {
            // Expects the two-byte length prefix that writeUTF in saveSetting writes; other bytes
            // make readUTF throw and null is returned.
            result = new DataInputStream(new ByteArrayInputStream(read)).readUTF();
         }
         // Setting record to null on success skips the second close; after an exception the store
         // is still closed below.
         record.closeRecordStore();
         record = null;
      }
      catch (Exception e)
      {
      }
      try
      {
         if (record != null)
         {
            record.closeRecordStore();
         }
      }
      catch (Exception e)
      {
      }
      return result;
   }

   /**
    * Returns the bytes that are written to the given record ID entry. If the record ID is -1,
    * the first record is taken. If the bytes could not be read, null is returned.
    */
   public static byte[] readRecord(String nameRecord, int idx)
   {
      javax.microedition.rms.RecordStore record = null;
      byte[] result = null;
      try
      {
         // Same lookup as read(), returning the raw bytes.
         record = javax.microedition.rms.RecordStore.openRecordStore(nameRecord, false);
         byte[] read = null;
         final int size = record.getNumRecords();
         if (size >= 1)
         {
            final RecordEnumeration rsEnum = record.enumerateRecords(null, null, false);
            if (idx != -1)
            {
               int recId = 0;
               for (int i = 0; i < size; i++)
               {
                  if ((recId = rsEnum.nextRecordId()) == idx)
                  {
                     read = record.getRecord(idx);
                     break;
                  }
               }
            }
            else
            {
               read = rsEnum.nextRecord();
            }
         }
         if (read != null)
         {
            result = read;
         }
         record.closeRecordStore();
         record = null;
      }
      catch (Exception e)
      {
      }
      try
      {
         if (record != null)
         {
            record.closeRecordStore();
         }
      }
      catch (Exception e)
      {
      }
      return result;
   }

   /**
    * Writes the given byte array to the given record ID entry. If the record ID is -1,
    * the first record is overwritten, or a new entry is created when the store is empty.
    * Returns true if the bytes had been written.
    */
   public static boolean updateRecord(String nameRecord, int idx, byte[] toWrite)
   {
      if (toWrite == null)
      {
         return false;
      }
      javax.microedition.rms.RecordStore record = null;
      boolean result = false;
      try
      {
         // true: the store is created if missing.
         record = javax.microedition.rms.RecordStore.openRecordStore(nameRecord, true);
         final int size = record.getNumRecords();
         if (size < 1)
         {
            // On an empty store only idx -1 adds a record; any other ID returns false. A negative
            // getSizeAvailable() is taken as no limit.
            if (idx == -1 && (record.getSizeAvailable() < 0 || record.getSizeAvailable() >= toWrite.length))
            {
               record.addRecord(toWrite, 0, toWrite.length);
               result = true;
            }
         }
         else
         {
            final RecordEnumeration rsEnum = record.enumerateRecords(null, null, false);
            int recId = 0;
            if (idx != -1)
            {
               int i;
               for (i = 0; i < size; i++)
               {
                  if ((recId = rsEnum.nextRecordId()) == idx)
                  {
                     // The old record's bytes count as freed: 100 bytes free and a 50-byte record
                     // allow writing 150.
                     if ((record.getSizeAvailable() + record.getRecord(recId).length) >= toWrite.length)
                     {
                        record.setRecord(recId, toWrite, 0, toWrite.length);
                     }
                     break;
                  }
               }
               // verify the stored record when the ID was found
               if (i != size)
               {
                  final byte[] cmp = record.getRecord(idx);
                  if (cmp.length == toWrite.length)
                  {
                     result = true;
                     for (int j = 0; j < toWrite.length; j++)
                     {
                        if (cmp[j] != toWrite[j])
                        {
                           result = false;
                           break;
                        }
                     }
                  }
               }
            }
            else
            {
               // idx -1 overwrites the first enumerated record and is not read back.
               recId = rsEnum.nextRecordId();
               if ((record.getSizeAvailable() + record.getRecord(recId).length) >= toWrite.length)
               {
                  record.setRecord(recId, toWrite, 0, toWrite.length);
                  result = true;
               }
            }
         }
         record.closeRecordStore();
         record = null;
      }
      catch (Exception e)
      {
      }
      try
      {
         if (record != null)
         {
            record.closeRecordStore();
         }
      }
      catch (Exception e)
      {
      }
      return result;
   }

   /**
    * Writes the given string to the given record ID entry. If the record ID is -1,
    * the first record is overwritten, or a new entry is created when the store is empty.
    * Returns true if the bytes had been written.
    */
   public static boolean saveSetting(String nameRecord, int idx, String toWrite)
   {
      if (toWrite == null)
      {
         return false;
      }
      javax.microedition.rms.RecordStore record = null;
      boolean result = false;
      try
      {
         record = javax.microedition.rms.RecordStore.openRecordStore(nameRecord, true);
         final ByteArrayOutputStream bos = new ByteArrayOutputStream();
         // writeUTF adds a two-byte length prefix, so "ab" encodes to 4 bytes. A string over 65535
         // encoded bytes throws, and false is returned.
         new DataOutputStream(bos).writeUTF(toWrite);
         final byte[] encoded = bos.toByteArray();
         final int size = record.getNumRecords();
         if (size < 1)
         {
            if (idx == -1 && (record.getSizeAvailable() < 0 || record.getSizeAvailable() >= encoded.length))
            {
               record.addRecord(encoded, 0, encoded.length);
               result = true;
            }
         }
         else
         {
            final RecordEnumeration rsEnum = record.enumerateRecords(null, null, false);
            int recId = 0;
            if (idx != -1)
            {
               int i;
               for (i = 0; i < size; i++)
               {
                  if ((recId = rsEnum.nextRecordId()) == idx)
                  {
                     // Same space rule and read-back check as updateRecord, applied to the encoded
                     // bytes.
                     if ((record.getSizeAvailable() + record.getRecord(recId).length) >= encoded.length)
                     {
                        record.setRecord(recId, encoded, 0, encoded.length);
                     }
                     break;
                  }
               }
               // verify the stored record when the ID was found
               if (i != size)
               {
                  final byte[] cmp = record.getRecord(idx);
                  if (cmp.length == encoded.length)
                  {
                     result = true;
                     for (int j = 0; j < encoded.length; j++)
                     {
                        if (cmp[j] != encoded[j])
                        {
                           result = false;
                           break;
                        }
                     }
                  }
               }
            }
            else
            {
               recId = rsEnum.nextRecordId();
               if ((record.getSizeAvailable() + record.getRecord(recId).length) >= encoded.length)
               {
                  record.setRecord(recId, encoded, 0, encoded.length);
                  result = true;
               }
            }
         }
         record.closeRecordStore();
         record = null;
      }
      catch (Exception e)
      {
      }
      try
      {
         if (record != null)
         {
            record.closeRecordStore();
         }
      }
      catch (Exception e)
      {
      }
      return result;
   }

   /**
    * Adds the given byte array as a new record to the given record store.
    */
   public static boolean addRecord(String nameRecord, byte[] toWrite)
   {
      javax.microedition.rms.RecordStore record = null;
      boolean result = false;
      try
      {
         record = javax.microedition.rms.RecordStore.openRecordStore(nameRecord, true);
         // A null toWrite throws here, and false is returned.
         if (record.getSizeAvailable() < 0 || record.getSizeAvailable() >= toWrite.length)
         {
            record.addRecord(toWrite, 0, toWrite.length);
            result = true;
         }
         record.closeRecordStore();
         record = null;
      }
      catch (Exception e)
      {
      }
      try
      {
         if (record != null)
         {
            record.closeRecordStore();
         }
      }
      catch (Exception e)
      {
      }
      return result;
   }

   /**
    * Deletes the record entry with the given ID.  If the id was -1, delete the first record.
    */
   public static boolean deleteRecord(String nameRecord, int idx)
   {
      javax.microedition.rms.RecordStore record = null;
      boolean result = false;
      try
      {
         // false: a missing store gives false.
         record = javax.microedition.rms.RecordStore.openRecordStore(nameRecord, false);
         final int size = record.getNumRecords();
         if (size >= 1)
         {
            final RecordEnumeration rsEnum = record.enumerateRecords(null, null, false);
            int recId = 0;
            if (idx != -1)
            {
               for (int i = 0; i < size; i++)
               {
                  if ((recId = rsEnum.nextRecordId()) == idx)
                  {
                     record.deleteRecord(idx);
                     result = true;
                     break;
                  }
               }
            }
            else
            {
               // idx -1 deletes the first enumerated record, not necessarily the lowest ID.
               record.deleteRecord(rsEnum.nextRecordId());
               result = true;
            }
         }
         record.closeRecordStore();
         record = null;
      }
      catch (Exception e)
      {
      }
      try
      {
         if (record != null)
         {
            record.closeRecordStore();
         }
      }
      catch (Exception e)
      {
      }
      return result;
   }

   /**
    * List all record stores opened by this MIDlet suite; empty when there is none.
    */
   public static String[] listRecordNames()
   {
      final String[] names = javax.microedition.rms.RecordStore.listRecordStores();
      // listRecordStores returns null when the suite has no stores.
      return names == null ? new String[0] : names;
   }

   /**
    * Gets the last time the given record entry was modified.  Returns -1 upon error or if the store is empty.
    */
   public static long getRecordTime(String nameRecord)
   {
      javax.microedition.rms.RecordStore record = null;
      long result = -1;
      try
      {
         record = javax.microedition.rms.RecordStore.openRecordStore(nameRecord, false);
         // An existing but empty store also gives -1.
         if (record.getNumRecords() != 0)
         {
            result = record.getLastModified();
         }
         record.closeRecordStore();
         record = null;
      }
      catch (Exception e)
      {
      }
      try
      {
         if (record != null)
         {
            record.closeRecordStore();
         }
      }
      catch (Exception e)
      {
      }
      return result;
   }

   /**
    * Gets the number of records contained within the indicated record store entry.
    */
   public static int countRecords(String nameRecord)
   {
      javax.microedition.rms.RecordStore record = null;
      int result = 0;
      try
      {
         record = javax.microedition.rms.RecordStore.openRecordStore(nameRecord, false);
         // A missing store gives 0.
         result = record.getNumRecords();
         record.closeRecordStore();
         record = null;
      }
      catch (Exception e)
      {
      }
      try
      {
         if (record != null)
         {
            record.closeRecordStore();
         }
      }
      catch (Exception e)
      {
      }
      return result;
   }

   /**
    * Get a listing of the record ID's contained within the indicated record store entry.
    */
   public static int[] listRecordIds(String nameRecord)
   {
      javax.microedition.rms.RecordStore record = null;
      int[] result = null;
      try
      {
         record = javax.microedition.rms.RecordStore.openRecordStore(nameRecord, false);
         final int size = record.getNumRecords();
         // An empty or missing store gives null, not an empty array.
         if (size >= 1)
         {
            final RecordEnumeration rsEnum = record.enumerateRecords(null, null, false);
            result = new int[size];
            for (int i = 0; i < size; i++)
            {
               result[i] = rsEnum.nextRecordId();
            }
         }
         record.closeRecordStore();
         record = null;
      }
      catch (Exception e)
      {
      }
      try
      {
         if (record != null)
         {
            record.closeRecordStore();
         }
      }
      catch (Exception e)
      {
      }
      return result;
   }

   /**
    * Delete the given record store.
    */
   public static boolean deleteRecord(String nameStore)
   {
      boolean result = false;
      try
      {
         // Throws, and false is returned, when the store is missing or still open.
         javax.microedition.rms.RecordStore.deleteRecordStore(nameStore);
         result = true;
      }
      catch (final Exception e)
      {
      }
      return result;
   }
}
