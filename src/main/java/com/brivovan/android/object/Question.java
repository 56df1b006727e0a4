package com.brivovan.android.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One question of a task with its answer options. It can be parsed from JSON and passed between
 * components as a Parcel.
 */
public class Question implements FromJSON, Parcelable {
    public static final String TAG = "QUESTION_OBJECT";
    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {

        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };
    private int id;
    private String title = "";
    private int type;
    private int completed;
    private ArrayList<Answer> answers = new ArrayList<>();

    public Question() {
    }

    /**
     * Fills this instance in place and returns it. Missing keys keep their defaults, and a missing
     * "answers" array leaves the answer list empty.
     */
    @Override
    public Question fromJSON(JSONObject json) {
        id = json.optInt("id");
        title = json.isNull("title") ? "" : json.optString("title");
        type = json.optInt("type");
        completed = json.optInt("completed");
        answers = new ArrayList<>();
        JSONArray answersArr = json.optJSONArray("answers");
        if (answersArr != null) {
            for (int i = 0; i < answersArr.length(); i++) {
                JSONObject answer = answersArr.optJSONObject(i);
                if (answer != null) {
                    answers.add(new Answer().fromJSON(answer));
                }
            }
        }
        return this;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    public Question(Parcel source) {
        id = source.readInt();
        title = source.readString();
        type = source.readInt();
        completed = source.readInt();
        source.readTypedList(answers, Answer.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(type);
        dest.writeInt(completed);
        dest.writeTypedList(answers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public int getCompleted() {
        return completed;
    }

    /**
     * The live list: changes to its answers are kept by this question.
     */
    public ArrayList<Answer> getAnswers() {
        return answers;
    }
}
