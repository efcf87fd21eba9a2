package ru.zaldatec.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfficeTest {
    static List<View> views(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root, new ArrayList<>()))
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    @Test
    public void launcherShowsHome() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Office.class.getName());
        Office office = Robolectric.buildActivity(Office.class, launch).setup().get();
        List<View> views = views(office.root, new ArrayList<>());
        assertEquals(List.of("Nordel Офис", "Создать файл", "Документ   ·   DOCX", "Таблица   ·   XLSX",
                "Презентация   ·   PPTX", "Открыть файл с устройства…", "О программе и обновления"), texts(office.root));
        assertNotNull(((ImageView) views.stream().filter(ImageView.class::isInstance).findFirst().get()).getDrawable());
        for (View view : views)
            if (view instanceof Button && ((Button) view).getText().toString().contains("·"))
                assertNotNull(((Button) view).getCompoundDrawables()[0]);
    }
}
