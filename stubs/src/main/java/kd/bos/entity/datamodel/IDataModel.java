// Stand-in for the host platform's form data model, written from this project's calls;
// implemented by standin.DataModel.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void setDataChanged(boolean changed);

    boolean isDataChanged();
}
