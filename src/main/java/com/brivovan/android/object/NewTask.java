/*
 * Turns one server task object into typed fields and carries them between screens. fromJSON fills
 * an instance in place and returns it. writeToParcel and the Parcel constructor copy every field
 * in one fixed order, and CREATOR lets Android rebuild the task from an Intent extra through that
 * constructor. The class has no setters, so after parsing only another fromJSON call changes a
 * task, apart from the sub-task array that getSubTasks hands out. getCategoryResourceId turns the
 * category id into a drawable.
 */
package com.brivovan.android.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivovan.android.R;
import com.brivovan.android.util.zLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One task of the task lists, parsed from the server JSON and passed between screens as a Parcel.
 * Missing keys keep their defaults (0, false, "" and an empty sub-task array).
 */
public class NewTask implements FromJSON, Parcelable {
    public static final String TAG = "NEW_TASK_OBJECT";
    /**
     * Parcelable needs this public static field; getParcelableExtra on an Intent calls
     * createFromParcel to read the task back.
     */
    public static final Parcelable.Creator<NewTask> CREATOR = new Parcelable.Creator<NewTask>() {

        @Override
        public NewTask createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which must consume exactly what writeToParcel
            // produced.
            return new NewTask(source);
        }

        @Override
        public NewTask[] newArray(int size) {
            // Gives an empty array of the requested size for Parcel reads of NewTask arrays.
            return new NewTask[size];
        }
    };
    private int id;
    /**
     * String fields start as "" and fromJSON stores only non-null text, so their getters give ""
     * for absent values rather than null.
     */
    private String title = "";
    private String price = "";
    private String currency = "";
    private String address = "";
    private String distance = "";
    /**
     * 0 when the key is missing or the value cannot be read as a number; a numeric string such as
     * "45.5" is coerced to 45.5.
     */
    private double latitude;
    private double longitude;
    private int messageType;
    private String message = "";
    private boolean posted;
    private boolean individual;
    private String categoryId = "";
    private boolean typeBarcodeScan;
    private boolean typeDoSomething;
    private boolean typeAnswerQuestion;
    private boolean typePhoto;
    private boolean typeProducts;
    private boolean typeDelivery;
    private boolean multiple;
    /**
     * Every constructor starts with this empty array, because field initialisers run before the
     * Parcel constructor's body, so writeToParcel can always call toString on it.
     */
    private JSONArray subTasks = new JSONArray();
    private String description = "";
    private String bigDescription = "";
    private String doDate = "";
    private String effortToComplete = "";
    private int fulfillments;
    private String bookDate = "";
    private String bookHours = "";
    private boolean goToTask;
    private String phone = "";
    /**
     * Client and rider fields are read as text, so an id the server sends as a number arrives as a
     * string.
     */
    private String clientId = "";
    private String clientName = "";
    private String clientImageUrl = "";
    private String riderId = "";
    private String riderName = "";
    private String riderPhone = "";
    private String riderImageUrl = "";

    public NewTask() {
    }

    @Override
    public NewTask fromJSON(JSONObject json) {
        // optInt gives 0 for a missing key or a value that is not numeric; the string "12" becomes
        // 12.
        id = json.optInt("id");
        title = optString(json, "title");
        price = optString(json, "price");
        currency = optString(json, "currency");
        address = optString(json, "address");
        distance = optString(json, "distance");
        // Without the explicit 0, optDouble would give NaN for a missing or non-numeric value.
        latitude = json.optDouble("latitude", 0);
        longitude = json.optDouble("longitude", 0);
        messageType = json.optInt("message_type");
        message = optString(json, "message");
        // optBoolean is true only for a JSON true or the text "true" in any letter case; 1, "1" or
        // "yes" give false.
        posted = json.optBoolean("is_posted");
        individual = json.optBoolean("is_individual");
        categoryId = optString(json, "category_id");
        typeBarcodeScan = json.optBoolean("type_barcode_scan");
        typeDoSomething = json.optBoolean("type_do_something");
        typeAnswerQuestion = json.optBoolean("type_answer_question");
        typePhoto = json.optBoolean("type_photo");
        typeProducts = json.optBoolean("type_products");
        typeDelivery = json.optBoolean("type_delivery");
        multiple = json.optBoolean("is_multiple");
        // optJSONArray gives null both for a missing key and for a value that is not an array,
        // such as an object or a string.
        JSONArray subTasksArr = json.optJSONArray("sub_tasks");
        // The fallback keeps getSubTasks and writeToParcel from ever meeting null.
        subTasks = subTasksArr != null ? subTasksArr : new JSONArray();
        description = optString(json, "description");
        bigDescription = optString(json, "big_description");
        doDate = optString(json, "do_date");
        effortToComplete = optString(json, "effort_to_complete");
        fulfillments = json.optInt("fulfillments");
        bookDate = optString(json, "book_date");
        bookHours = optString(json, "book_hours");
        goToTask = json.optBoolean("go_to_task");
        phone = optString(json, "phone");
        clientId = optString(json, "client_id");
        clientName = optString(json, "client_name");
        clientImageUrl = optString(json, "client_image_url");
        riderId = optString(json, "rider_id");
        riderName = optString(json, "rider_name");
        riderPhone = optString(json, "rider_phone");
        riderImageUrl = optString(json, "rider_image_url");
        // Returning the same instance lets a caller write new NewTask().fromJSON(json) in one
        // expression.
        return this;
    }

    /**
     * A missing key or a JSON null gives "" rather than the text "null".
     */
    private static String optString(JSONObject json, String key) {
        // isNull is true for a missing key too; any other value is given as its text, so a numeric
        // 12 becomes "12".
        return json.isNull(key) ? "" : json.optString(key);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    public NewTask(Parcel source) {
        id = source.readInt();
        title = source.readString();
        price = source.readString();
        currency = source.readString();
        address = source.readString();
        distance = source.readString();
        latitude = source.readDouble();
        longitude = source.readDouble();
        messageType = source.readInt();
        message = source.readString();
        // Booleans travel as ints, and only 1 reads back as true, matching the 1 or 0 that
        // writeToParcel writes.
        posted = source.readInt() == 1;
        individual = source.readInt() == 1;
        categoryId = source.readString();
        typeBarcodeScan = source.readInt() == 1;
        typeDoSomething = source.readInt() == 1;
        typeAnswerQuestion = source.readInt() == 1;
        typePhoto = source.readInt() == 1;
        typeProducts = source.readInt() == 1;
        typeDelivery = source.readInt() == 1;
        multiple = source.readInt() == 1;
        try {
            // The string is read before parsing, so the Parcel position moves past it whether or
            // not parsing succeeds, and the fields after it stay aligned.
            subTasks = new JSONArray(source.readString());
        } catch (JSONException e) {
            // On bad text the task keeps its initial empty sub-task array, and the remaining
            // fields are still read.
            zLog.d(TAG, "failed to parse sub tasks " + e.getMessage());
        }
        description = source.readString();
        bigDescription = source.readString();
        doDate = source.readString();
        effortToComplete = source.readString();
        fulfillments = source.readInt();
        bookDate = source.readString();
        bookHours = source.readString();
        goToTask = source.readInt() == 1;
        phone = source.readString();
        clientId = source.readString();
        clientName = source.readString();
        clientImageUrl = source.readString();
        riderId = source.readString();
        riderName = source.readString();
        riderPhone = source.readString();
        riderImageUrl = source.readString();
    }

    /**
     * The write order here must stay in step with the Parcel constructor. Sub-tasks travel as
     * their JSON text.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(price);
        dest.writeString(currency);
        dest.writeString(address);
        dest.writeString(distance);
        // Coordinates go as raw doubles, so a 0 default from a missing key comes back as 0, not as
        // absent.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(messageType);
        dest.writeString(message);
        dest.writeInt(posted ? 1 : 0);
        dest.writeInt(individual ? 1 : 0);
        dest.writeString(categoryId);
        dest.writeInt(typeBarcodeScan ? 1 : 0);
        dest.writeInt(typeDoSomething ? 1 : 0);
        dest.writeInt(typeAnswerQuestion ? 1 : 0);
        dest.writeInt(typePhoto ? 1 : 0);
        dest.writeInt(typeProducts ? 1 : 0);
        dest.writeInt(typeDelivery ? 1 : 0);
        dest.writeInt(multiple ? 1 : 0);
        // The compact JSON text of the array, which the Parcel constructor parses back; an empty
        // array travels as "[]".
        dest.writeString(subTasks.toString());
        dest.writeString(description);
        dest.writeString(bigDescription);
        dest.writeString(doDate);
        dest.writeString(effortToComplete);
        dest.writeInt(fulfillments);
        dest.writeString(bookDate);
        dest.writeString(bookHours);
        dest.writeInt(goToTask ? 1 : 0);
        dest.writeString(phone);
        dest.writeString(clientId);
        dest.writeString(clientName);
        dest.writeString(clientImageUrl);
        dest.writeString(riderId);
        dest.writeString(riderName);
        dest.writeString(riderPhone);
        dest.writeString(riderImageUrl);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * The category drawable, chosen by category id as in TaskCategory. Ids outside "1" to "7"
     * give 0.
     */
    public int getCategoryResourceId() {
        // A String switch compares with equals, so "01" or the empty default id falls through to
        // 0.
        switch (categoryId) {
            case "1":
                return R.drawable.ic_cats_cleaning_active;
            case "2":
                return R.drawable.ic_cats_electrician_active;
            case "3":
                return R.drawable.ic_cats_audit_active;
            case "4":
                return R.drawable.ic_cats_mistery_active;
            case "5":
                return R.drawable.ic_cats_handyman_active;
            case "6":
                return R.drawable.ic_cats_plumber_active;
            case "7":
                return R.drawable.ic_cats_other_active;
            default:
                // 0 is never a valid resource id, so a caller can read it as no icon.
                return 0;
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAddress() {
        return address;
    }

    public String getDistance() {
        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getMessage() {
        return message;
    }

    public boolean isPosted() {
        return posted;
    }

    public boolean isIndividual() {
        return individual;
    }

    public boolean isTypeBarcodeScan() {
        return typeBarcodeScan;
    }

    public boolean isTypeDoSomething() {
        return typeDoSomething;
    }

    public boolean isTypeAnswerQuestion() {
        return typeAnswerQuestion;
    }

    public boolean isTypePhoto() {
        return typePhoto;
    }

    public boolean isTypeProducts() {
        return typeProducts;
    }

    public boolean isTypeDelivery() {
        return typeDelivery;
    }

    public boolean isMultiple() {
        return multiple;
    }

    /**
     * Returns the task's own array, not a copy, so changes made through it are kept and go into
     * the next writeToParcel.
     */
    public JSONArray getSubTasks() {
        return subTasks;
    }

    public String getDescription() {
        return description;
    }

    public String getBigDescription() {
        return bigDescription;
    }

    public String getDoDate() {
        return doDate;
    }

    public String getEffortToComplete() {
        return effortToComplete;
    }

    public int getFulfillments() {
        return fulfillments;
    }

    public String getBookDate() {
        return bookDate;
    }

    public String getBookHours() {
        return bookHours;
    }

    public boolean isGoToTask() {
        return goToTask;
    }

    public String getPhone() {
        return phone;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientImageUrl() {
        return clientImageUrl;
    }

    public String getRiderId() {
        return riderId;
    }

    public String getRiderName() {
        return riderName;
    }

    public String getRiderPhone() {
        return riderPhone;
    }

    public String getRiderImageUrl() {
        return riderImageUrl;
    }
}
