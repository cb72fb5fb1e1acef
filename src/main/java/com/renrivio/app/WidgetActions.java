/*
 * Turns widget taps on meals, habits and water into broadcasts, and queues each accepted tap as an
 * offline API request instead of calling the server directly. The builders return a real action
 * only when the cached snapshot is today's, not reset, and belongs to the current owner; otherwise
 * they open the app at a section. accept() checks owner and date again, enqueues through
 * OfflineSyncService and bumps a revision counter. overlay() replays queued, unconfirmed actions
 * on a copy of the snapshot so the widget shows them before the server answers. acknowledged()
 * saves server results and records confirmed ids so overlay stops replaying them. LOCK serializes
 * accept, overlay and acknowledged.
 */
package com.renrivio.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetActions extends BroadcastReceiver {
    static final String MEAL="com.renrivio.app.WIDGET_MEAL",
            HABIT="com.renrivio.app.WIDGET_HABIT",
            WATER="com.renrivio.app.WIDGET_WATER";
    /**
     * Guards the snapshot, the queue reads and the confirmed list so an acknowledgement cannot
     * interleave with an overlay or an enqueue.
     */
    static final Object LOCK=new Object();

    static PendingIntent meal(Context c,int id,JSONObject meal,JSONObject snapshot){
        // The button asks for the opposite of the meal's current done flag, so each tap is a
        // toggle fixed at the moment the widget was drawn.
        if(meal==null||meal.optLong("id")<1||!usable(c,snapshot))return PhoneSurfaces.open(c,0);
        Intent i=action(c,id,snapshot,MEAL).putExtra("meal_id",meal.optLong("id")).putExtra("done",!meal.optBoolean("done"));
        return pending(c,i,"meal/"+meal.optLong("id")+"/"+!meal.optBoolean("done"));
    }
    static PendingIntent habit(Context c,int id,JSONObject habit,JSONObject snapshot){
        if(habit==null||habit.optLong("id")<1||!usable(c,snapshot))return PhoneSurfaces.open(c,6);
        Intent i=action(c,id,snapshot,HABIT).putExtra("habit_id",habit.optLong("id")).putExtra("done",!habit.optBoolean("done"));
        return pending(c,i,"habit/"+habit.optLong("id")+"/"+!habit.optBoolean("done"));
    }
    static PendingIntent water(Context c,int id,int ml,JSONObject snapshot){
        // The same 1 to 2000 ml range is checked again in accept, because the extras arrive back
        // from outside the builder.
        if(ml<1||ml>2000||!usable(c,snapshot))return PhoneSurfaces.open(c,4);
        return pending(c,action(c,id,snapshot,WATER).putExtra("ml",ml),"water/"+ml);
    }
    private static boolean usable(Context c,JSONObject snapshot){
        // The owner string is the base URL followed by "#" and the snapshot's user_id, so a
        // snapshot from another account or server fails here.
        return snapshot!=null&&!snapshot.optBoolean("_day_reset")&&
                PhoneSurfaces.today(snapshot)&&
                HealthAccount.owner(c).equals(AppConfig.baseUrl(c)+"#"+snapshot.optString("user_id"));
    }
    private static Intent action(Context c,int id,JSONObject snapshot,String name){
        return new Intent(c,WidgetActions.class).setAction(name).putExtra("widget_id",id)
                .putExtra("owner",HealthAccount.owner(c)).putExtra("date",snapshot.optString("date"));
    }
    private static PendingIntent pending(Context c,Intent i,String suffix){
        // Every broadcast uses request code 0, and extras do not make Intents distinct, so this
        // data Uri keeps each button's PendingIntent separate. Without it, FLAG_UPDATE_CURRENT
        // would overwrite one button's extras with another's.
        i.setData(new Uri.Builder().scheme("efwidget").authority("action")
                .appendPath(i.getStringExtra("owner")).appendPath(i.getStringExtra("date"))
                .appendPath(String.valueOf(i.getIntExtra("widget_id",-1))).appendPath(suffix).build());
        return PendingIntent.getBroadcast(c,0,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public void onReceive(Context ctx,Intent intent){
        // goAsync keeps the broadcast alive while the background thread works, and finish in the
        // finally block releases it even if accept throws.
        PendingResult result=goAsync(); Context c=ctx.getApplicationContext();
        new Thread(()->{
            try{boolean ok=accept(c,intent); if(ok){PhoneSurfaces.refresh(c);MainActivity.notifyWidgetChanged();}
                new Handler(Looper.getMainLooper()).post(()->Toast.makeText(c,ok?"Guardado · se sincronizará con la app":"Actualiza el widget o abre la app para revisar tu sesión",Toast.LENGTH_SHORT).show());
                // A failed tap schedules a forced widget refresh so buttons built from a stale
                // snapshot are redrawn.
                if(!ok)WidgetRefreshService.schedule(c,true);
            }finally{result.finish();}
        },"ef-widget-action").start();
    }

    static boolean accept(Context c,Intent intent){synchronized(LOCK){
        try{
            String owner=HealthAccount.owner(c); if(owner.isEmpty()||!owner.equals(intent.getStringExtra("owner")))return false;
            // The snapshot date must equal the date baked into the button, so a tap on yesterday's
            // widget is rejected after the day changes.
            JSONObject raw=PhoneSurfaces.snapshot(c); if(!usable(c,raw)||!raw.optString("date").equals(intent.getStringExtra("date")))return false;
            // Done state is compared against the overlaid snapshot, so a toggle that is still
            // queued already counts as the current state.
            JSONObject base=overlay(c,raw); JSONObject body=new JSONObject(); String path,kind;
            if(MEAL.equals(intent.getAction())){
                long id=intent.getLongExtra("meal_id",0); JSONObject meal=findMeal(base,id);
                if(meal==null||id<1)return false; boolean done=intent.getBooleanExtra("done",false);
                // When the target state is already shown, the method reports success without
                // queuing a duplicate request.
                if(meal.optBoolean("done")==done)return true;
                body.put("id",id).put("done",done).put("date",raw.optString("date")); path="/api/nutrition/meals.php?action=set_done"; kind="meal";
            }else if(HABIT.equals(intent.getAction())){
                long id=intent.getLongExtra("habit_id",0); JSONObject habit=findHabit(base,id);
                if(habit==null||id<1)return false; boolean done=intent.getBooleanExtra("done",false);
                if(habit.optBoolean("done")==done)return true;
                body.put("id",id).put("done",done).put("date",raw.optString("date")); path="/api/habits.php?action=set_done"; kind="habit";
            }else if(WATER.equals(intent.getAction())){
                int ml=intent.getIntExtra("ml",0);
                if(ml<1||ml>2000)return false;
                // Water is additive, so unlike meals and habits every tap is queued, with no
                // comparison against current state.
                body.put("ml",ml); path="/api/nutrition/water.php?action=add"; kind="water";
            }else return false;
            long now=System.currentTimeMillis();
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat iso=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.ROOT);
            iso.setTimeZone(TimeZone.getTimeZone("UTC")); body.put("recorded_at",iso.format(new Date(now)));
            // The "widget_" plus random UUID id is what acknowledged later adds to
            // confirmed_operations and what overlay matches against.
            JSONObject record=new JSONObject().put("uid",raw.optString("user_id")).put("id","widget_"+UUID.randomUUID())
                    .put("created",now).put("path",path).put("body",body)
                    .put("widget",new JSONObject().put("kind",kind).put("date",raw.optString("date")));
            // If the queue refuses the record, no revision bump happens and the caller shows the
            // failure toast.
            if(!OfflineSyncService.enqueue(c,record.toString()))return false;
            changed(c,owner); return true;
        }catch(Exception e){return false;}
    }}

    // Applies queued, unconfirmed widget actions on top of a copy of the snapshot.
    static JSONObject overlay(Context c,JSONObject snapshot){synchronized(LOCK){
        if(snapshot==null)return null;
        String owner=HealthAccount.owner(c);
        // When the snapshot belongs to another owner, it is returned unchanged and uncopied.
        if(owner.isEmpty()||!owner.equals(AppConfig.baseUrl(c)+"#"+snapshot.optString("user_id")))return snapshot;
        try{
            // The snapshot is copied by reserializing it, so the cached object is never edited by
            // the replay.
            JSONObject out=new JSONObject(snapshot.toString());
            JSONArray receipts=out.optJSONArray("confirmed_operations");
            Set<String> confirmed=new HashSet<>(); if(receipts!=null)for(int i=0;i<receipts.length();i++)confirmed.add(receipts.optString(i));
            JSONArray pending=OfflineSyncService.widgetPending(c,owner); int count=0;
            for(int i=0;i<pending.length();i++){
            JSONObject row=pending.getJSONObject(i),meta=row.getJSONObject("widget"),body=row.getJSONObject("body");
            // Blocked rows, rows the server already confirmed and rows for another day are skipped
            // and not counted in pending_actions.
            if(row.optBoolean("blocked")||confirmed.contains(row.optString("id"))||!out.optString("date").equals(meta.optString("date")))continue;
            if("water".equals(meta.optString("kind"))){
                JSONObject water=out.optJSONObject("water"); if(water==null){water=new JSONObject();out.put("water",water);}
                // Queued amounts are added to the current total, with negatives clamped to 0
                // first; for example, cur 500 with two pending 250 ml rows gives 1000.
                water.put("cur",Math.max(0,water.optInt("cur"))+body.optInt("ml")).put("pending",true);
            }else if("habit".equals(meta.optString("kind"))){
                JSONObject habit=findHabit(out,body.optLong("id")); if(habit!=null)habit.put("done",body.optBoolean("done")).put("pending",true);
            }else if("meal".equals(meta.optString("kind"))){
                JSONObject meal=findMeal(out,body.optLong("id"));
                if(meal!=null){
                boolean old=meal.optBoolean("done"),now=body.optBoolean("done");
                // Macros move only when done actually flips. Marking an undone meal done adds its
                // amounts once, and undoing subtracts them.
                if(old!=now)adjustMacros(out,meal,now?1:-1);
                meal.put("done",now).put("pending",true);
                }
            }
            count++;
            }
            return out.put("pending_actions",count);
        }catch(Exception e){return snapshot;}
    }}
    private static JSONObject findHabit(JSONObject snapshot,long id){
        JSONArray habits=snapshot==null?null:snapshot.optJSONArray("habits"); if(habits!=null)for(int i=0;i<habits.length();i++){JSONObject h=habits.optJSONObject(i);if(h!=null&&h.optLong("id")==id)return h;}
        return null;
    }
    private static JSONObject findMeal(JSONObject snapshot,long id){
        JSONArray meals=snapshot==null?null:snapshot.optJSONArray("meals"); if(meals==null)return null;
        for(int i=0;i<meals.length();i++){JSONObject m=meals.optJSONObject(i);if(m!=null&&m.optLong("id")==id)return m;}
        return null;
    }
    private static void adjustMacros(JSONObject root,JSONObject meal,int sign)throws Exception{
        JSONArray macros=root.optJSONArray("macros"); if(macros==null)return;
        for(int i=0;i<macros.length();i++){
            JSONObject m=macros.optJSONObject(i); if(m==null)continue;
            String label=m.optString("label").toLowerCase(Locale.ROOT);
            // Labels are checked in order "cal", "prot", "carb", and anything else is treated as
            // fat. Protein falls back to key p, carbs to c, and fat to f then g, with 0 as the
            // last default.
            double amount=label.contains("cal")?meal.optDouble("kcal",0):(label.contains("prot")?meal.optDouble("protein",meal.optDouble("p",0)):(label.contains("carb")?meal.optDouble("carbs",meal.optDouble("c",0)):meal.optDouble("fat",meal.optDouble("f",meal.optDouble("g",0)))));
            double cur=Math.max(0,m.optDouble("cur")+sign*amount),max=m.optDouble("max");
            // For example, cur 1200 plus a 400 kcal meal with max 2000 gives cur 1600, remaining
            // 400 and pct 80. pct is capped at 100 and is 0 when max is not positive.
            m.put("cur",cur).put("remaining",Math.max(0,max-cur)).put("pct",max>0?Math.min(100,cur*100/max):0);
        }
    }
    static String status(Context c){
        JSONArray rows=OfflineSyncService.widgetPending(c,HealthAccount.owner(c)); int blocked=0;
        for(int i=0;i<rows.length();i++)if(rows.optJSONObject(i).optBoolean("blocked"))blocked++;
        // Blocked actions take priority over the plain saved message; an empty queue yields an
        // empty string.
        if(blocked>0)return blocked+(blocked==1?" acción no se pudo guardar · abre la app":" acciones no se pudieron guardar · abre la app");
        return rows.length()>0?"Guardado en el dispositivo":"";
    }
    static String state(Context c){
        try{JSONArray rows=OfflineSyncService.widgetPending(c,HealthAccount.owner(c)); int blocked=0;
            for(int i=0;i<rows.length();i++)if(rows.optJSONObject(i).optBoolean("blocked"))blocked++;
            // The revision lets a reader detect that widget actions changed since it last looked,
            // alongside counts and the raw snapshot.
            return new JSONObject().put("revision",HealthAccount.prefs(c,"ef_widget_actions").getLong("revision",0))
                    .put("pending",rows.length()).put("blocked",blocked).put("status",status(c))
                    .put("summary",PhoneSurfaces.snapshot(c)).toString();}catch(Exception e){return "{}";}
    }
    static void changed(Context c,String owner){if(owner.isEmpty()||!owner.equals(HealthAccount.owner(c)))return;
        // commit writes synchronously, so the incremented revision is stored before the method
        // returns.
        SharedPreferences p=HealthAccount.prefs(c,"ef_widget_actions"); p.edit().putLong("revision",p.getLong("revision",0)+1).commit();}
    static void acknowledged(Context c,String owner,JSONObject operation,JSONObject payload){synchronized(LOCK){
        if(!owner.equals(HealthAccount.owner(c)))return; JSONObject data=payload.optJSONObject("data");
        JSONObject authoritative=data==null?null:data.optJSONObject("widget_summary");
        // Without a widget_summary, a water-add response that carries total_ml is turned into a
        // summary by patching today's cached snapshot.
        if(authoritative==null&&data!=null&&data.has("total_ml")&&operation.optString("path").equals("/api/nutrition/water.php?action=add")){
            JSONObject current=PhoneSurfaces.snapshot(c),meta=operation.optJSONObject("widget");
            String serverDate=data.optString("date",meta==null?"":meta.optString("date"));
            if(current!=null&&PhoneSurfaces.today(current)&&current.optString("date").equals(serverDate)){
                try{authoritative=new JSONObject(current.toString()); JSONObject water=authoritative.optJSONObject("water");
                    if(water==null)water=new JSONObject(); long time=data.optLong("generated_at",payload.optLong("_server_time"));
                    // A response older than the cached snapshot leaves the water values untouched.
                    // The copy is still saved below so the operation is recorded as confirmed.
                    if(time==0||time>=current.optLong("generated_at")){
                        water.put("cur",data.optInt("total_ml")).put("max",data.optInt("target_ml",water.optInt("max")));
                        authoritative.put("water",water).put("generated_at",Math.max(current.optLong("generated_at"),time));
                    }
                }catch(Exception e){authoritative=null;}
            }
        }
        if(authoritative!=null){
            // Adding the operation id to confirmed_operations stops overlay from applying the same
            // water amount or toggle a second time.
            try{JSONArray confirmed=authoritative.optJSONArray("confirmed_operations");
                if(confirmed==null){confirmed=new JSONArray();authoritative.put("confirmed_operations",confirmed);}
                confirmed.put(operation.optString("id"));}catch(Exception e){}
            PhoneSurfaces.save(c,owner,authoritative);
        }
        // The revision is bumped even when no summary was saved, so readers still notice the
        // acknowledgement.
        changed(c,owner);
    }}
}
