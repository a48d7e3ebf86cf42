/*
 * Saves and loads batches of timestamped string values per account and group through NBDataTabel,
 * which each entry point creates on first use. Records are keyed "accountId_group", and loadMsg
 * and save use the group "default". Loads resolve an array of {timestamp, value} maps or reject
 * with code "1" when nothing comes back. Saves and deletes resolve null.
 */
package com.tencent.grobot.nb.modules;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.common.TLog;
import com.tencent.grobot.nb.db.NBDataTabel;
import com.tencent.grobot.nb.model.NBStoreModel;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.util.ArrayList;
import java.util.List;

@HippyNativeModule(name = "XYStoreModule")
public class  XYStoreModule extends HippyNativeModuleBase {
    static final String CLASSNAME = "XYStoreModule";
    /**
     * Created lazily by whichever entry point runs first, so constructing the module never touches
     * the database.
     */
    NBDataTabel nbDataTabel;

    public XYStoreModule(HippyEngineContext context) {
        super(context);
        TLog.e(CLASSNAME, "Enter");
    }

    @HippyMethod(name = "loadMsg")
    public void loadMsg(int count, long timestamp, Promise promise) {
        loadMsgWithGroup(count, "default", timestamp, promise);
    }

    @HippyMethod(name = "loadMsgWithGroup")
    public void loadMsgWithGroup(int count, String group, long timestamp, Promise promise) {
        TLog.e(CLASSNAME, "loadMsg : timestamp = "+timestamp);

        if(nbDataTabel == null) {
            nbDataTabel = new NBDataTabel();
        }

        // The group's store key, timestamp and count are passed to getDatasFromDB exactly as the
        // script sent them.
        ArrayList<NBStoreModel> datas = nbDataTabel.getDatasFromDB(getStoreKey(group), timestamp, count);
        HippyArray dataArray = new HippyArray();
        if(datas != null && datas.size() > 0) {
            for (NBStoreModel model : datas) {
                HippyMap dataMap = new HippyMap();
                dataMap.pushLong("timestamp", model.timestamp);
                dataMap.pushString("value", model.value);

                dataArray.pushMap(dataMap);
            }
            promise.resolve(dataArray);
        } else {
            // An empty or null result is reported as a rejection with code "1", not as an empty
            // array.
            HippyMap hippyMap = new HippyMap();
            hippyMap.pushString("code", "1");
            promise.reject(hippyMap);
        }
    }

    @HippyMethod(name = "save")
    public void save(HippyArray hippyArray, Promise promise) {
        saveWithGroup(hippyArray, "default", promise);
    }


    @HippyMethod(name = "saveWithGroup")
    public void saveWithGroup(HippyArray hippyArray, String group, Promise promise) {
        TLog.e(CLASSNAME, "saveWithGroup : size = "+(hippyArray == null ? 0 : hippyArray.size()));
        if(nbDataTabel == null) {
            nbDataTabel = new NBDataTabel();
        }

        // The table is already created when an empty or null batch resolves here, so even an empty
        // save sets it up.
        if(hippyArray == null || hippyArray.size() == 0) {
            promise.resolve(null);
            return;
        }

        List<NBStoreModel> storeDatas = new ArrayList<>();
        // Null entries are skipped but still use up an index. For example, three maps with
        // timestamp 1000 are stored as 1000, 1001 and 1002, and if the middle one is null, the
        // others become 1000 and 1002.
        for(int i = 0;i< hippyArray.size();i++) {
            HippyMap data = hippyArray.getMap(i);
            if(data != null) {
                NBStoreModel nbStoreModel = new NBStoreModel();
                // 加上下标，使同一批数据的时间戳互不相同
                nbStoreModel.timestamp = data.getLong("timestamp") + i;
                nbStoreModel.value = data.getString("value");
                storeDatas.add(nbStoreModel);
            }
        }

        if(storeDatas.size() > 0) {
            nbDataTabel.saveDatasToDB(getStoreKey(group), storeDatas);
        }
        promise.resolve(null);
    }

    /**
     * String concatenation gives, for example, "42_default" for account id 42 and the default
     * group. A null account id yields "null_default".
     */
    public String getStoreKey(String group) {
        return GRobotApplication.getInstance().getAccountId()+"_"+group;
    }

    /**
     * 删除
     */
    @HippyMethod(name = "delete")
    public void delete(long time, Promise promise) {
        TLog.e(CLASSNAME, "delete ");
        if(nbDataTabel == null) {
            nbDataTabel = new NBDataTabel();
        }

        // Only the bare account id is passed with the time, not the account_group key used by save
        // and load.
        nbDataTabel.deleteData(GRobotApplication.getInstance().getAccountId(), time);
        promise.resolve(null);
    }

}
