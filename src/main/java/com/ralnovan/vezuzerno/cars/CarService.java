/*
 * Builds URL-encoded form bodies for a vehicle listing service and posts them through
 * ApiUtils.postRequest to endpoint addresses that the constructor reads from string resources. The
 * JSON replies become Car and RequestItem objects, or a status string. Write operations go through
 * checkResult, which returns an empty string on success and the caller's message otherwise, or
 * throws IOException carrying the server's "error" text. Read operations fill a Car or list
 * supplied by the caller in place. The preference "MaxCarsType" is shared state: parseCarList
 * stores the largest bid it has seen, and getNewCars sends that value as filter_id to fetch newer
 * entries, so getNewCars sends no request until some list has been parsed.
 */
package com.ralnovan.vezuzerno.cars;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.api.LoginLoader;
import com.ralnovan.vezuzerno.drawer.ApiUtils;
import com.ralnovan.vezuzerno.listing.RequestItem;
import com.ralnovan.vezuzerno.request.RequestData;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для работы с транспортом
 */
public class CarService {
    /**
     * Used only in the constructor, to resolve the endpoint strings and open the preferences.
     */
    private Context context;
    /**
     * The "mysettings" private preferences, which hold the "MaxCarsType" value shared by
     * parseCarList and getNewCars.
     */
    SharedPreferences settings;

    /**
     * The endpoint addresses stay null until the constructor assigns all nine of them.
     */
    private String carsUrl = null;
    private String carByIdUrl = null;
    private String addCarUrl = null;
    private String filterIdCarsUrl = null;
    private String deleteCarUrl = null;
    private String addCarsLLUrl = null;
    private String addRequestCarsUrl = null;
    private String getRequestCarsUrl = null;
    private String deleteRequestCarsUrl = null;
    /**
     * Set to true by the paged branch of getCars when a short list is requested, and nothing in
     * this class sets it back to false.
     */
    Boolean shortListing = false;

    /**
     * Resolves every endpoint string once, so later calls need no resource lookups, and opens the
     * preferences file that the list methods read and write.
     */
    public CarService(Context c)
    {
        this.context = c;
        carsUrl = context.getString(R.string.getCars);
        carByIdUrl = context.getString(R.string.getCarById);
        addCarUrl = context.getString(R.string.addCars);
        filterIdCarsUrl = context.getString(R.string.filterIdCars);
        deleteCarUrl = context.getString(R.string.deleteCars);
        addCarsLLUrl = context.getString(R.string.addCarsLL);
        addRequestCarsUrl = context.getString(R.string.addRequestCars);
        getRequestCarsUrl = context.getString(R.string.getRequestCars);
        deleteRequestCarsUrl = context.getString(R.string.deleteRequestCars);

        settings = context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    /**
     * Обновление координат транспорта
     * @param bid - идентификатор транспорта
     * @param lat - широта
     * @param lgt - долгота
     * @return результат вызова
     */
    public String updateCoordinates(long bid, double lat, double lgt) throws IOException {

        StringBuilder data = new StringBuilder();

        String result;

        // The request is sent only for a positive bid and two non-zero coordinates, so a point
        // exactly on latitude 0 or longitude 0 is not sent either.
        if (bid > 0 && lat != 0 && lgt != 0)
        {
            // The bid is written as a plain decimal number and the coordinates are URL-encoded,
            // e.g. bid 7, lat 55.75, lgt 37.61 gives "bid=7&latitude=55.75&longitude=37.61".
            data.append("bid=").append(Long.toString(bid));
            data.append("&latitude=").append(URLEncoder.encode(Double.toString(lat),"UTF-8"));
            data.append("&longitude=").append(URLEncoder.encode(Double.toString(lgt),"UTF-8"));

            // send request
            JSONObject json = ApiUtils.postRequest(addCarsLLUrl, data.toString());

            // Returns "" if the server reports success, throws IOException if the reply has
            // "error", and otherwise returns the given message.
            result = checkResult(json, "Невозможно изменить координаты!");
        }
        else
        {
            // A skipped update returns "" without contacting the server, which is the same value a
            // successful update returns.
            result = "";
        }

        return result;
    }

    /**
     * Получение информации о транспорте
     * @param bid - идентификатор транспорта
     * @param item - заполняемый транспорт
     * @param api_key - ключ авторизации
     */
    public String getCarById(long bid, Car item, String api_key) throws IOException {

        // prepare request body
        StringBuilder data = new StringBuilder();
        // The bid always comes first, so every later parameter can safely start with '&'.
        data.append("bid=").append(Long.toString(bid));

        // The api_key parameter is left out entirely for a null or empty key, so the body can be
        // just "bid=N".
        if (!TextUtils.isEmpty(api_key))
        {
            data.append("&api_key=").append(URLEncoder.encode(api_key, "UTF-8"));
        }

        // send request
        JSONObject json = ApiUtils.postRequest(carByIdUrl, data.toString());

        // parseCar returns "" once the Car has been filled and null when the reply carried a
        // "result" key without "error".
        String result = parseCar(json, item);
        return result;
    }

    /**
     * Удаление транспорта
     * @param bid - идентификатор транспорта
     * @param api_key - ключ авторизации
     */
    public String deleteCar(long bid, String api_key) throws IOException {

        // prepare request body
        StringBuilder data = new StringBuilder();
        // The body has the same shape as in getCarById: the bid, then an optional api_key.
        data.append("bid=").append(Long.toString(bid));

        if (!TextUtils.isEmpty(api_key))
        {
            data.append("&api_key=").append(URLEncoder.encode(api_key, "UTF-8"));
        }

        // send request
        JSONObject json = ApiUtils.postRequest(deleteCarUrl, data.toString());

        // Returns "" if the server answered result "true"; any other outcome gives the message or
        // an exception.
        String result = checkResult(json, "Невозможно удалить транспорт!");
        return result;
    }

    /**
     * Получение заявок на транспорт
     * @param bid - идентификатор транспорта
     * @param api_key - ключ авторизации
     * @param requests - заполняемый список заявок
     */
    public String getRequests(long bid, String api_key, ArrayList<RequestItem> requests) throws IOException {

        // prepare request body
        StringBuilder data = new StringBuilder();
        // The bid identifies the vehicle whose incoming requests are listed.
        data.append("bid=").append(Long.toString(bid));

        if (!TextUtils.isEmpty(api_key))
        {
            data.append("&api_key=").append(URLEncoder.encode(api_key, "UTF-8"));
        }

        // send request
        JSONObject json = ApiUtils.postRequest(getRequestCarsUrl, data.toString());

        // parseRequests appends to the caller's list and returns "" whenever it does not throw, so
        // the caller sees failures only as an IOException or as an unchanged list.
        String result = parseRequests(json, requests);
        return result;
    }

    /**
     * Публикация транспорта
     * @param item в котором указаны параметры транспорта
     */
    public String addCar(Car item) throws IOException {
        // prepare request body
        StringBuilder data = new StringBuilder();

        //Ключ авторизации
        data.append("api_key=").append(URLEncoder.encode(item.getApiKey(),"UTF-8"));

        //Стартовая дата
        if (item.getStartDate() != null)
            data.append("&loaddate=").append(URLEncoder.encode(item.getStartDate().toString(),"UTF-8"));

        //Конечная дата
        if (item.getEndDate() != null)
            data.append("&unloaddate=").append(URLEncoder.encode(item.getEndDate().toString(),"UTF-8"));

        //Стартовый регион
        if (item.getStartRegionId() != null && item.getStartRegionId() != null)
            data.append("&lregion_id=").append(URLEncoder.encode(item.getStartRegionId().toString(),"UTF-8"));

        //Конечный регион
        if (item.getEndRegionId() != null && item.getEndRegionId() != null)
            data.append("&uregion_id=").append(URLEncoder.encode(item.getEndRegionId().toString(),"UTF-8"));

        //Конечный город
        if (!TextUtils.isEmpty(item.getEndPositionCity()))
            data.append("&ucity=").append(URLEncoder.encode(item.getEndPositionCity(),"UTF-8"));

        //Стартовый город
        if (!TextUtils.isEmpty(item.getStartPositionCity()))
            data.append("&lcity=").append(URLEncoder.encode(item.getStartPositionCity(),"UTF-8"));

        //Номер
        if (!TextUtils.isEmpty(item.getOtherInfo()))
            data.append("&fcontent=").append(URLEncoder.encode(item.getOtherInfo(),"UTF-8"));

        //Расстояние
        if (!TextUtils.isEmpty(item.getDistance()))
            data.append("&distance=").append(URLEncoder.encode(item.getDistance(),"UTF-8"));

        //Масса
        if (!TextUtils.isEmpty(Double.toString(item.getWeight())))
            data.append("&mass1=").append(URLEncoder.encode(Double.toString(item.getWeight()),"UTF-8"));

        //Объем
        if (!TextUtils.isEmpty(Double.toString(item.getVolume())))
            data.append("&volume1=").append(URLEncoder.encode(Double.toString(item.getVolume()),"UTF-8"));

        //Цена
        if (!TextUtils.isEmpty(item.getPrice()))
            data.append("&price=").append(URLEncoder.encode(item.getPrice(),"UTF-8"));

        //Валюта цены
        if (!TextUtils.isEmpty(item.getPriceUnit()))
            data.append("&pricevalute=").append(URLEncoder.encode(item.getPriceUnit(),"UTF-8"));

        //Форма цены
        if (!TextUtils.isEmpty(item.getPaymentForm()))
            data.append("&priceform=").append(URLEncoder.encode(item.getPaymentForm(),"UTF-8"));

        //Тип транспорта
        if (!TextUtils.isEmpty(item.getTransportTypeId()))
            data.append("&autotype=").append(URLEncoder.encode(item.getTransportTypeId(),"UTF-8"));

        //Вид загрузки
        if (!TextUtils.isEmpty(item.getLoadType()))
            data.append("&loadtype=").append(URLEncoder.encode(item.getLoadType(),"UTF-8"));

        //bid
        if (item.getId() != null && item.getId() > 0)
            data.append("&bid=").append(URLEncoder.encode(item.getId().toString(),"UTF-8"));

        //Количество
        if (item.carCount != null && !TextUtils.isEmpty(item.carCount.toString()))
            data.append("&autoqnt=").append(URLEncoder.encode(item.carCount.toString(),"UTF-8"));

        //Кузов
        if (item.height != null && !TextUtils.isEmpty(item.height.toString()))
            data.append("&hkuzov=").append(URLEncoder.encode(item.height.toString(),"UTF-8"));

        // Широта
        if (item.latitude > 0)
            data.append("&latitude=").append(URLEncoder.encode(Double.toString(item.latitude),"UTF-8"));

        // Долгота
        if (item.longitude > 0)
            data.append("&longitude=").append(URLEncoder.encode(Double.toString(item.longitude),"UTF-8"));

        // Only api_key is added without a leading '&', and URLEncoder.encode throws on a null key,
        // so item.getApiKey() must not be null. The other fields are appended only when present.
        // Weight and volume are always sent because Double.toString never returns an empty string
        // (0.0 is sent as "0.0"). Latitude and longitude are sent only when strictly positive, and
        // bid only when it is greater than 0.
        String email = "Mobile Application";
        // Every add sends this fixed aemail value rather than a value taken from the item.
        data.append("&aemail=").append(URLEncoder.encode(email,"UTF-8"));

        // send request
        JSONObject json = ApiUtils.postRequest(addCarUrl, data.toString());

        // A failed add with no server error message returns this text.
        String result = checkResult(json, "Невозможно добавить транспорт!");
        return result;
    }

    /**
     * Отправка заявки на транспорт
     * @param item - запрос содержащий comment и bid транспорта
     * @param api_key - ключ авторизации
     */
    public String addRequest(RequestData item, String api_key) throws IOException {

        // prepare request body
        StringBuilder data = new StringBuilder();
        data.append("bid=").append(Long.toString(item.getTime()));

        if (!TextUtils.isEmpty(api_key))
        {
            data.append("&api_key=").append(URLEncoder.encode(api_key, "UTF-8"));
        }

        if (!TextUtils.isEmpty(item.getComment()))
        {
            data.append("&comment=").append(URLEncoder.encode(item.getComment(),"UTF-8"));
        }

        // send request
        JSONObject json = ApiUtils.postRequest(addRequestCarsUrl, data.toString());

        String result = checkResult(json, "Невозможно отправить заявку!");
        return result;
    }

    /**
     * Разбор информации о транспорте
     * @param json - ответ сервера
     * @param car - заполняемый транспорт
     */
    public String parseCar(JSONObject json, Car car) throws IOException {
        // A reply without "result" is treated as the car object itself, and only JSONException is
        // caught around the whole parse.
        try {
            // Обработка результата
            if (!json.has("result")){
                // A bid that is not numeric makes Long.parseLong throw NumberFormatException,
                // which this method does not catch, so it reaches the caller.
                car.id = Long.parseLong(ApiUtils.getJsonString(json,"bid"));
                car.distance = ApiUtils.getJsonString(json, "distance");
                car.transportTypeId = ApiUtils.getJsonString(json, "autotype");
                // All three dates share one try block, so if "adddate" fails to parse, loaddate
                // and endDate keep their previous values.
                try {
                    car.createdDate = ApiUtils.getJsonTimestamp(json, "adddate");
                    car.loadDate = ApiUtils.getJsonTimestamp(json, "loaddate");
                    car.endDate = ApiUtils.getJsonTimestamp(json, "unloaddate");
                }catch (Exception ee){}
                car.startPosition = ApiUtils.getJsonString(json,"lregion");
                car.startCity = ApiUtils.getJsonString(json,"lcity");
                car.endPosition = ApiUtils.getJsonString(json,"uregion");
                car.endCity = ApiUtils.getJsonString(json,"ucity");
                car.price= ApiUtils.getJsonString(json,"price");
                car.phone= ApiUtils.getJsonString(json,"aphone");
                car.comment = ApiUtils.getJsonString(json,"refucalreason");
                try {
                    // Each numeric flag is parsed in its own try, so a missing or non-numeric
                    // value leaves only that field unchanged and does not affect the rest.
                    car.refusalFlag = Long.parseLong(ApiUtils.getJsonString(json,"isrefucal"));
                }catch (Exception e){}
                try {
                    car.requestFlag = Long.parseLong(ApiUtils.getJsonString(json,"myreq"));
                }catch (Exception e){}
                try {
                    car.activeFlag = Long.parseLong(ApiUtils.getJsonString(json,"active"));
                }catch (Exception e){}
                try {
                    car.checkedFlag = Long.parseLong(ApiUtils.getJsonString(json,"checked"));
                }catch (Exception e){}
                car.loadType = ApiUtils.getJsonString(json,"loadtype");
                car.paymentForm= ApiUtils.getJsonString(json,"priceform");
                car.priceUnit= ApiUtils.getJsonString(json,"pricevalute");
                try {
                    car.weight = json.getDouble("mass1");
                }catch (Exception e){}
                car.orgName= ApiUtils.getJsonString(json,"orgname");
                try {
                    car.volume = json.getDouble("volume1");
                }catch (Exception e){}
                car.transportName= ApiUtils.getJsonString(json,"fcontent");
                car.height= ApiUtils.getJsonString(json,"hkuzov");
                car.carCount= ApiUtils.getJsonString(json,"autoqnt");
                // A missing or non-boolean "permission" value falls back to false rather than
                // keeping the old value.
                try {
                    car.permission= json.getBoolean("permission");
                }catch (Exception e){
                    car.permission=false;
                }
                try {
                    car.requestFlag = Long.parseLong(ApiUtils.getJsonString(json,"myreq"));
                }catch (Exception e){}
                try {
                    car.showFlag = Long.parseLong(ApiUtils.getJsonString(json,"isshow"));
                }catch (Exception e){}
                // The counter is reset before parsing, so a missing "countrequest" gives 0 instead
                // of a value left over from an earlier fill of the same Car.
                car.requestCount = 0;
                try {
                    car.requestCount = Integer.parseInt(ApiUtils.getJsonString(json,"countrequest"));
                }catch (Exception e){}

                car.showCount = 0;
                try {
                    car.showCount = Integer.parseInt(ApiUtils.getJsonString(json,"countshow"));
                }catch (Exception e){}
                try {
                    car.myItemFlag = Long.parseLong(ApiUtils.getJsonString(json,"ismyitem"));
                }catch (Exception e){}

                // An empty string tells getCarById that the Car was filled.
                return "";
            }
            // This point is reached only when "result" is present; an "error" value becomes an
            // IOException with that text.
            if(json.has("error")){
                throw new IOException(json.getString("error"));
            }
        } catch (JSONException e) {
            // JSON errors are only logged, under LoginLoader's tag, and the method then returns
            // null.
            Log.e(LoginLoader.class.getSimpleName(), e.getMessage(), e);
        }

        // A null return means the reply had "result" without "error", or a JSONException occurred.
        return null;
    }

    /**
     * Проверка результата
     * @param json - ответ сервера
     * @param errorMessage - сообщение при неуспешном результате
     */
    public String checkResult(JSONObject json, String errorMessage) throws IOException {
        // Success requires the string "true". For example, {"result":"false","error":"x"} throws
        // IOException("x"), while {"result":"false"} returns errorMessage.
        try {

            // Обработка результата
            if (json.has("result") && json.getString("result").equals("true"))
            {
                // An empty string is the success value that every write method passes back
                // unchanged.
                return "";
            }
            if(json.has("error")){
                // The server's own error text takes the place of errorMessage.
                throw new IOException(json.getString("error"));
            }

        } catch (JSONException e) {
            // A malformed reply is only logged, and the caller then gets errorMessage.
            Log.e(LoginLoader.class.getSimpleName(), e.getMessage(), e);
        }

        // Callers get "" on success and otherwise errorMessage.
        return errorMessage;
    }

    /**
     * Получение списка транспорта
     * @param my - транспорт пользователя
     * @param apiKey - ключ авторизации
     * @param cars - список транспорта
     * @param withAll - все страницы
     * @param page - страница
     * @param shortList - короткий список
     * @param lregion_id - регион
     * @param my_withrequests - заявки пользователя
     */
    public ArrayList<Car> getCars(Boolean my, String apiKey, ArrayList<Car> cars, Boolean withAll, Integer page,
                                  Boolean shortList, Integer lregion_id, Boolean my_withrequests) throws IOException {

        // Each parameter starts with '&' only if data already has content. For example, page 2,
        // shortList, my and apiKey "k" give "page=2&type_spisok=short&filter=my&api_key=k". The
        // Boolean and Integer arguments are unboxed, so null values for page, shortList,
        // my_withrequests, my or withAll throw NullPointerException.
        String data = "";

        // prepare request body
        if (page > 0)
        {
            // A page of 0 or less sends no page parameter at all.
            data += "page=" + URLEncoder.encode(page.toString(),"UTF-8");
        }

        if (shortList)
        {
            if (!TextUtils.isEmpty(data))
                data += "&type_spisok=" + URLEncoder.encode("short", "UTF-8");
            else
                data += "type_spisok=" + URLEncoder.encode("short", "UTF-8");
        }

        if (my_withrequests)
        {
            if (!TextUtils.isEmpty(data))
                data += "&filter[iswithmyreq]=" + URLEncoder.encode("myreq", "UTF-8");
            else
                data += "filter[iswithmyreq]=" + URLEncoder.encode("myreq", "UTF-8");
        }

        if (my)
        {
            if (!TextUtils.isEmpty(data))
                data += "&filter=" + URLEncoder.encode("my", "UTF-8");
            else
                data += "filter=" + URLEncoder.encode("my", "UTF-8");
        }
        // A null or zero region means no region filter is sent.
        if (lregion_id != null && lregion_id != 0)
        {
            if (!TextUtils.isEmpty(data))
                data += "&filter[lregion_id]=" + URLEncoder.encode(lregion_id.toString(), "UTF-8");
            else
                data += "filter[lregion_id]=" + URLEncoder.encode(lregion_id.toString(), "UTF-8");
        }

        if (!TextUtils.isEmpty(apiKey))
        {
            if (!TextUtils.isEmpty(data))
                data += "&api_key=" + URLEncoder.encode(apiKey, "UTF-8");
            else
                data += "api_key=" + URLEncoder.encode(apiKey, "UTF-8");
        }

        // send request
        if (!withAll) {
            // Single-page mode sends one request and appends the parsed cars to the list it was
            // given.
            JSONObject json = ApiUtils.postRequest(carsUrl, data);

            ArrayList<Car> pcars = parseCarList(json, cars);

            return pcars;
        }

        // если по страницам: запрашивать, пока список растёт
        Integer pagen = 1;
        // Holds the list size taken before each request, so the loop can tell whether the last
        // page added anything.
        Integer pageLastCount = 0;
        // Every pass rebuilds the body from scratch, so in this mode the my, my_withrequests,
        // lregion_id and page arguments are not sent.
        do{
            // For example, pages adding 1500, then 300, then 0 cars move the size from 0 to 1500,
            // then to 1800, then leave it at 1800, and the loop stops on the third pass.
            pageLastCount = cars.size();
            // Pages are numbered from 1, with a page size of 1500.
            data = "limit=1500&page=" + URLEncoder.encode(pagen.toString(),"UTF-8");

            if (shortList)
            {
                data += "&type_spisok=" + URLEncoder.encode("short", "UTF-8");
                // The flag is set on each pass that requests a short list.
                shortListing = true;
            }


            // The body already holds limit and page here, so the key is always added after a '&'.
            if (!TextUtils.isEmpty(apiKey))
            {
                if (!TextUtils.isEmpty(data))
                    data += "&api_key=" + URLEncoder.encode(apiKey, "UTF-8");
                else
                    data += "api_key=" + URLEncoder.encode(apiKey, "UTF-8");
            }

            // A reply that fails to parse leaves the list unchanged, which ends the loop.
            JSONObject json = ApiUtils.postRequest(carsUrl, data);
            // parseCarList returns the same list it was given, so this assignment keeps the same
            // object.
            cars = parseCarList(json, cars);
            // The counter moves to the next page only after the current page has been appended.
            pagen++;
        }
        while (pageLastCount != cars.size());

        // The list now holds everything gathered across all pages.
        return cars;
    }

    /**
     * Обновление списка транспорта
     * @param cars - список транспорта
     * @param lregion_id - регион
     */
    public  ArrayList<Car> getNewCars(ArrayList<Car> cars, Integer lregion_id) throws IOException {

        // "MaxCarsType" is written only by parseCarList, so it stays empty until some list has
        // been parsed.
        String MaxCarsType = settings.getString("MaxCarsType", "");
        // With no stored bid, the method returns the list unchanged without a request.
        if(!TextUtils.isEmpty(MaxCarsType)) {

            // "up" together with filter_id asks for entries relative to the largest bid stored so
            // far.
            String data = "filter=up&filter_id=" + URLEncoder.encode(MaxCarsType, "UTF-8");

            // This endpoint takes the region as "region_id", unlike the "filter[lregion_id]" key
            // that getCars uses.
            if (lregion_id != null && lregion_id != 0)
            {
                if (!TextUtils.isEmpty(data))
                    data = data + "&region_id=" + URLEncoder.encode(lregion_id.toString(), "UTF-8");
                else
                    data = "region_id=" + URLEncoder.encode(lregion_id.toString(), "UTF-8");
            }

            // The same stored value is sent on every call until parseCarList raises it.
            JSONObject json = ApiUtils.postRequest(filterIdCarsUrl, data);

            // New cars are appended to the existing list, and parsing them may raise the stored
            // maximum bid.
            return parseCarList(json, cars);
        }

        return cars;
    }

    /**
     * Разбор списка транспорта
     * @param json - ответ сервера
     * @param cars - заполняемый список транспорта
     */
    public ArrayList<Car> parseCarList(JSONObject json, ArrayList<Car> cars ) {
        // Cars are added only when "result" is "true" and "spisok" is present and not "false"; in
        // every other case the list is returned as it was.
        try {
            // Обработка результата
            if (json.has("result")){
                if(json.getString("result").equals("true")){
                    if(json.has("spisok")){

                        // The whole response is logged at info level each time a list arrives.
                        Log.i(LoginLoader.class.getSimpleName(), json.toString());

                        if(!json.getString("spisok").equals("false")){
                            // getString returns the array's JSON text, which is then parsed again
                            // as a JSONArray.
                            JSONArray carsjs = new JSONArray(json.getString("spisok"));
                            for (int i = 0; i < carsjs.length(); i++) {
                                // Any exception while reading one entry drops only that entry, and
                                // the loop continues with the next one.
                                try
                                {
                                    JSONObject jsonCar = carsjs.getJSONObject(i);
                                    Car car = new Car ();

                                    // Unlike in parseCar, a non-numeric bid here just skips the
                                    // entry.
                                    car.id = Long.parseLong(ApiUtils.getJsonString(jsonCar,"bid"));
                                    car.distance = ApiUtils.getJsonString(jsonCar, "distance");
                                    car.transportTypeId = ApiUtils.getJsonString(jsonCar, "autotype");
                                    try {
                                        // The created date is read with getJsonDate here, while
                                        // parseCar reads the same field with getJsonTimestamp.
                                        car.createdDate = ApiUtils.getJsonDate(jsonCar, "adddate");
                                        car.loadDate = ApiUtils.getJsonTimestamp(jsonCar, "loaddate");
                                        car.endDate = ApiUtils.getJsonTimestamp(jsonCar, "unloaddate");
                                    }catch (Exception e)
                                    {
                                    }
                                    car.startPosition = ApiUtils.getJsonString(jsonCar,"lregion");
                                    car.startCity = ApiUtils.getJsonString(jsonCar,"lcity");
                                    car.endPosition = ApiUtils.getJsonString(jsonCar,"uregion");
                                    car.endCity = ApiUtils.getJsonString(jsonCar,"ucity");
                                    car.price= ApiUtils.getJsonString(jsonCar,"price");
                                    car.phone= ApiUtils.getJsonString(jsonCar,"aphone");
                                    car.loadType = ApiUtils.getJsonString(jsonCar,"loadtype");
                                    car.paymentForm= ApiUtils.getJsonString(jsonCar,"priceform");
                                    car.priceUnit= ApiUtils.getJsonString(jsonCar,"pricevalute");
                                    try {
                                        car.weight = jsonCar.getDouble("mass1");
                                    }catch (Exception e){}
                                    car.orgName= ApiUtils.getJsonString(jsonCar,"orgname");
                                    try {
                                        car.volume = jsonCar.getDouble("volume1");
                                    }catch (Exception e){}
                                    car.height= ApiUtils.getJsonString(jsonCar,"hkuzov");
                                    car.carCount= ApiUtils.getJsonString(jsonCar,"autoqnt");
                                    // Coordinates have no try of their own, so an entry without
                                    // numeric latitude or longitude is dropped by the per-entry
                                    // catch.
                                    car.latitude= jsonCar.getDouble("latitude");
                                    car.longitude= jsonCar.getDouble("longitude");
                                    car.comment = ApiUtils.getJsonString(jsonCar, "refucalreason");
                                    try {
                                        car.refusalFlag = Long.parseLong(ApiUtils.getJsonString(jsonCar, "isrefucal"));
                                    }catch (Exception e){}
                                    try {
                                        car.activeFlag = Long.parseLong(ApiUtils.getJsonString(jsonCar,"active"));
                                    }catch (Exception e){}
                                    try {
                                        car.checkedFlag = Long.parseLong(ApiUtils.getJsonString(jsonCar,"checked"));
                                    }catch (Exception e){}
                                    try {
                                        car.requestFlag = Long.parseLong(ApiUtils.getJsonString(jsonCar,"myreq"));
                                    }catch (Exception e){}
                                    // The rating is parsed without a try, so a missing or
                                    // non-numeric "arating" drops the whole entry.
                                    car.rating = 0;
                                    car.rating = Integer.parseInt(ApiUtils.getJsonString(jsonCar, "arating"));
                                    try {
                                        car.userRegDate = ApiUtils.getJsonTimestamp(jsonCar, "user_regdate");
                                    }catch (Exception e) {
                                    }
                                    try {
                                        car.requestFlag = Long.parseLong(ApiUtils.getJsonString(jsonCar,"myreq"));
                                    }catch (Exception e){}
                                    try {
                                        car.showFlag = Long.parseLong(ApiUtils.getJsonString(jsonCar,"isshow"));
                                    }catch (Exception e){}
                                    car.requestCount = 0;
                                    try {
                                        car.requestCount = Integer.parseInt(ApiUtils.getJsonString(jsonCar,"countrequest"));
                                    }catch (Exception e){}
                                    car.showCount = 0;
                                    try {
                                        car.showCount = Integer.parseInt(ApiUtils.getJsonString(jsonCar,"countshow"));
                                    }catch (Exception e){}
                                    try {
                                        car.myItemFlag = Long.parseLong(ApiUtils.getJsonString(jsonCar,"ismyitem"));
                                    }catch (Exception e){}
                                    // A car is added only after every step without its own try has
                                    // succeeded.
                                    cars.add(car);

                                } catch (Exception e)
                                {

                                }
                            }
                            // запоминаем наибольший идентификатор для последующих запросов обновлений
                            try {
                                // Falls back to 0 when the stored value is empty or does not fit
                                // Integer.valueOf, so such a value is overwritten by any positive
                                // maximum.
                                Integer lastCarsType = 0;
                                try {
                                    lastCarsType = Integer.valueOf(settings.getString("MaxCarsType", ""));
                                }catch (Exception e){}

                                // The maximum is taken over the whole list, including cars passed
                                // in before this call. An empty list makes Collections.max throw,
                                // and the outer catch then skips the update.
                                Car maxcar = Collections.max(cars, new BidComparator());
                                // For example, a stored "120" and a maximum bid of 135 store
                                // "135", while a maximum of 100 leaves "120" in place.
                                if(lastCarsType < maxcar.getId())
                                {
                                    SharedPreferences.Editor ed = settings.edit();
                                    ed.putString("MaxCarsType", maxcar.getId().toString());
                                    // apply() writes the value to disk asynchronously, while the
                                    // in-memory preferences show it right away.
                                    ed.apply();
                                }
                            }catch (Exception e){}
                        }

                    }
                }

            }

        } catch (JSONException e) {
            // A JSON error only prints a stack trace, and any cars added before it stay in the
            // list.
            e.printStackTrace();
        }

        // The list object passed in is returned, not a copy.
        return cars;
    }

    /**
     * Orders cars by bid, ascending; parseCarList uses it to find the highest bid.
     */
    public class BidComparator implements Comparator<Car>
    {
        /**
         * The less-than comparison unboxes the Long ids, while equals is used for equality because
         * == on two Long objects compares references. A null id throws NullPointerException.
         */
        public int compareByBid(Car left, Car right)
        {
            if(left.getId() < right.getId())
                return -1;
            else if (left.getId().equals(right.getId()))
                return 0;
            else
                return 1;
        }

        @Override
        public int compare(Car left, Car right) {
            // Delegates the comparison entirely to compareByBid.
            return compareByBid(left, right);
        }
    }

    /**
     * Удаление заявки
     * @param bid - идентификатор заявки
     * @param api_key - ключ авторизации
     */
    public String deleteRequest(long bid, String api_key) throws IOException {
        // prepare request body
        StringBuilder data = new StringBuilder();
        // Here the bid identifies the request to delete, not the vehicle.
        data.append("bid=").append(Long.toString(bid));

        // The body has the same optional-key layout as the other single-bid calls.
        if (!TextUtils.isEmpty(api_key))
        {
            data.append("&api_key=").append(URLEncoder.encode(api_key, "UTF-8"));
        }

        // send request
        JSONObject json = ApiUtils.postRequest(deleteRequestCarsUrl, data.toString());

        // Returns "" on success; other outcomes give the message or an IOException.
        String result = checkResult(json, "Невозможно удалить заявку!");
        return result;
    }

    /**
     * Разбор списка заявок
     * @param json - ответ сервера
     * @param requests - заполняемый список заявок
     */
    public String parseRequests(JSONObject json, ArrayList<RequestItem> requests) throws IOException {
        // Only JSONException is caught at this level; problems inside each entry are handled per
        // entry.
        try {

            // Обработка результата
            if (json.has("result") && json.getString("result").equals("true")){
                // A missing list, or "spisok" equal to "false", counts as success and leaves the
                // caller's list untouched.
                if(!json.has("spisok") || json.getString("spisok").equals("false")){
                    return "";
                }
                // The list is read as text and parsed again, as in parseCarList.
                JSONArray requestsJson = new JSONArray(json.getString("spisok"));
                for (int i = 0; i < requestsJson.length(); i++) {
                    // A non-numeric "bid" or "aid" drops only that entry.
                    try
                    {
                        JSONObject jsonRequest = requestsJson.getJSONObject(i);
                        RequestItem request = new RequestItem ();

                        // id and userId are both filled from the same "bid" field.
                        request.id = Long.parseLong(ApiUtils.getJsonString(jsonRequest,"bid"));
                        // carId is read from the "aid" field.
                        request.carId = Long.parseLong(ApiUtils.getJsonString(jsonRequest,"aid"));
                        request.phone = ApiUtils.getJsonString(jsonRequest,"aphone");
                        request.name = ApiUtils.getJsonString(jsonRequest,"aname");
                        request.userId = Long.parseLong(ApiUtils.getJsonString(jsonRequest,"bid"));
                        // getJsonTrimmed reads the comment using its flag argument set to false.
                        request.comment = ApiUtils.getJsonTrimmed(jsonRequest, "comment", false);
                        // processed stays false when "my" is missing or not a boolean.
                        request.processed = false;

                        try{
                            request.processed = jsonRequest.getBoolean("my");
                        }catch (Exception e)
                        {

                        }

                        try
                        {
                            // date stays unset if the date cannot be parsed.
                            request.date = ApiUtils.getJsonDate(jsonRequest, "create_date");
                        }catch (Exception e)
                        {
                        }

                        // An entry is added only after bid and aid have both parsed.
                        requests.add(request);

                    } catch (Exception e)
                    {

                    }
                }
            }
            else if(json.has("error")){
                // The error is checked only when the result is not "true", and it becomes an
                // IOException with the server's text.
                throw new IOException(json.getString("error"));
            }

        } catch (JSONException e) {
            // A malformed reply is only logged, and the method still returns "".
            Log.e(LoginLoader.class.getSimpleName(), e.getMessage(), e);
        }

        // The same empty string is returned whether or not any requests were added.
        return "";
    }
}
