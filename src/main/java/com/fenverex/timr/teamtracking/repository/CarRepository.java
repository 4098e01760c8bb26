/*
 * Turns the drive-log cars stored in the application's LocalRepository into adapter rows, one map
 * per car, keyed by AdapterKeyConstants. The context is used only to reach TimrApplication and its
 * repository on each call.
 */
package com.fenverex.timr.teamtracking.repository;

import android.content.Context;

import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.base.AdapterKeyConstants;
import com.fenverex.timr.teamtracking.json.model.Car;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarRepository {

    private final Context context;

    public CarRepository(Context context) {
        this.context = context;
    }

    /**
     * For a car named "Van" with plate "W-123", the label becomes "Van - W-123". Each row also
     * carries the car id, and the car's last entry as the start mileage. When no cars are stored,
     * an immutable empty list is returned.
     */
    public List<Map<String, ?>> getCars() {
        List<Map<String, ?>> result = new ArrayList<Map<String, ?>>();

        TimrApplication application = (TimrApplication) context.getApplicationContext();

        LocalRepository localRepository = application.getLocalRepository();
        List<Car> assignedCars = localRepository.loadDriveLogCars();
        if (assignedCars.isEmpty()) {
            result = Collections.emptyList();
        } else {
            for (Car car : assignedCars) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(AdapterKeyConstants.LABEL, car.getName() + " - " + car.getPlate());
                map.put(AdapterKeyConstants.ID, car.getId());
                map.put(AdapterKeyConstants.START_MILEAGE, car.getLastEntry());
                result.add(map);
            }
        }

        return result;
    }

}
